/*
 * Runs the KVClient console with scripted input and captured output, and checks that the expected
 * texts appear in order.
 */
package pelroTix;

import static org.junit.Assert.assertTrue;

import infrastructure.LoggingManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import velnoTix.Servers;

public class KVClientTest {

	/**
	 * run returns when the input ends or after quit; both streams are restored in finally even if
	 * run throws.
	 */
	private String runConsole(String input) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(output, true));
			new KVClient().run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return output.toString();
	}

	private static void assertInOrder(String output, String... expected) {
		int from = 0;
		for (String text : expected) {
			// Each search starts at the place of the previous match, so the texts must appear in
			// the given order.
			from = output.indexOf(text, from);
			assertTrue("missing " + text + " in\n" + output, from >= 0);
		}
	}

	@Test(timeout = 30000)
	public void connectsPutsGetsAndDisconnects() throws Exception {
		int[] ports = Servers.start(1);
		try {
			String output = runConsole("put a 1\nconnect 127.0.0.1\nconnect 127.0.0.1 " + ports[0]
					+ "\nput a 1\nput a 2\nget a\nget\nput a\nget a\nput b  3\nget b\ndisconnect\nget a\nquit\n");
			assertInOrder(output, "Storage not available", "Incorrect amount of parameters",
					"Reply from server: Connection to KVServer established", "PUT_SUCCESS", "PUT_UPDATE",
					"GET_SUCCESS | key a | value 2", "Incorrect amount of parameters", "DELETE_SUCCESS", "GET_ERROR",
					"GET_SUCCESS | key b | value 3", "Server is: DISCONNECTED", "Storage not available", "Bye");
		} finally {
			Servers.stop(ports);
		}
	}

	@Test(timeout = 30000)
	public void showsHelpAndLogLevel() {
		try {
			String output = runConsole("help\nloglevel\nloglevel WARN\nloglevel\nfoo\n");
			assertInOrder(output, "connect <ip address> <port number>", "Log Level ", "New Log Level is WARN",
					"Log Level WARN", "Unknown Command", "connect <ip address> <port number>", "Bye");
			assertTrue(output, !output.contains("Log Level null"));
		} finally {
			// loglevel WARN changes the static level of every logger, so it is set back for later
			// tests.
			LoggingManager.SetLoggerLevel("INFO");
		}
	}
}
