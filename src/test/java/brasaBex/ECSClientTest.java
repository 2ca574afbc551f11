/*
 * Drives the ECS console in this JVM by feeding System.in from a pipe and collecting System.out in
 * a buffer. command types a line and waits for one more prompt than before. The ECS starts real
 * KVServer child processes through the script, and the tests check them through ProcessHandle
 * children and KVStore connections. After each test, the console is quit if still running, streams
 * and log level are restored, and leftover child processes are destroyed.
 */
package brasaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import client.KVStore;

import common.messages.KVMessage;
import common.messages.KVMessage.StatusType;

import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import velnoTix.Servers;

/**
 * Runs the ECS console on a config of three free ports and a script that starts each server with
 * this JVM's class path.
 */
public class ECSClientTest {

	private InputStream in = System.in;
	private PrintStream out = System.out;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private PipedOutputStream console = new PipedOutputStream();
	private Thread ecsThread;
	private int[] ports = new int[3];

	@Before
	public void startConsole() throws Exception {
		// The config has one row per server as name, address and port separated by spaces; the
		// script holds one command line that ends in <port>.
		File config = File.createTempFile("ecs", ".config"), script = File.createTempFile("script", ".bat");
		config.deleteOnExit();
		script.deleteOnExit();
		String rows = "";
		for (int i = 0; i < 3; i++) {
			ports[i] = Servers.freePort();
			rows += "server" + i + " 127.0.0.1 " + ports[i] + "\n";
		}
		Files.writeString(config.toPath(), rows);
		Files.writeString(script.toPath(), System.getProperty("java.home") + "/bin/java -cp "
				+ System.getProperty("java.class.path") + " velnoTix.KVServer <port>\n");
		// The console reads what command writes into the pipe; the autoflushing stream puts all
		// output at once into the buffer that count scans.
		System.setIn(new PipedInputStream(console));
		System.setOut(new PrintStream(output, true));
		ecsThread = new Thread(new ECSClient(config.getPath(), " ", script.getPath()));
		ecsThread.start();
		// Waits for the first prompt so no line is typed before the console reads.
		waitFor("ECS>", 1);
	}

	@After
	public void endConsole() throws Exception {
		// Tests that already quit or closed the console skip this, because typing into an ended
		// console would wait for a prompt that never comes.
		if (ecsThread.isAlive())
			command("quit");
		ecsThread.join(30000);
		System.setIn(in);
		System.setOut(out);
		LoggingManager.SetLoggerLevel("INFO");
		// Kills any server process still running so it cannot outlive the test.
		ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
	}

	private int count(String text) {
		String all = output.toString();
		int count = 0;
		// The next search starts one character after each hit, so overlapping matches count: "aa"
		// in "aaa" counts 2.
		for (int at = all.indexOf(text); at >= 0; at = all.indexOf(text, at + 1))
			count++;
		return count;
	}

	private void waitFor(String text, int times) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; count(text) < times;) {
			assertTrue("no " + text + " in\n" + output, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Types a line and waits until the console is done with it; returns what it printed.
	 */
	private String command(String line) throws Exception {
		String done = line.equals("quit") ? "Exiting ECS" : "ECS>";
		// The count is taken before writing, so the wait ends at a prompt printed after this line
		// and not at one already in the buffer.
		int length = output.size(), times = count(done) + 1;
		console.write((line + "\n").getBytes());
		console.flush();
		waitFor(done, times);
		return output.toString().substring(length);
	}

	private void assertServersLeft(int count) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; ProcessHandle.current().children().count() > count;) {
			assertTrue("server processes left", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private KVStore connect(int port) throws Exception {
		KVStore store = new KVStore("127.0.0.1", port);
		store.connect();
		return store;
	}

	/**
	 * The ECS sends start and stop without awaiting an answer: asks until the server's answer changes.
	 */
	private StatusType settle(KVStore store, StatusType from) throws Exception {
		// After 10 s it returns the unchanged status, so the caller's assertion reports it.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			StatusType status = store.get("a").getStatus();
			if (status != from || System.currentTimeMillis() > end)
				return status;
		}
	}

	@Test(timeout = 120000)
	public void initStartsConfiguredServersAndQuitEndsThem() throws Exception {
		// A non-numeric count is refused, and so is 9, which is more than the three configured
		// servers.
		assertTrue(command("init x").contains("Incorrect parameters for init"));
		assertTrue(command("init 9").contains("Server was not initiated"));
		String greetings = command("init 2");
		assertTrue(greetings, greetings.contains(":" + ports[0]) && greetings.contains(":" + ports[1]));
		assertEquals(2, ProcessHandle.current().children().count());
		// Once two servers are running, another init is refused.
		assertTrue(command("init 1").contains("Server was not initiated"));
		assertTrue(command("quit").contains("Exiting ECS"));
		assertServersLeft(0);
	}

	@Test(timeout = 120000)
	public void startServesClientsAndStopRefusesThem() throws Exception {
		command("init 2");
		KVStore store = connect(ports[1]);
		// An initialised server refuses requests until start.
		assertEquals(StatusType.SERVER_STOPPED, store.put("a", "1").getStatus());
		command("start");
		// Once started, get of the never-stored "a" gives GET_ERROR.
		assertEquals(StatusType.GET_ERROR, settle(store, StatusType.SERVER_STOPPED));
		assertEquals(StatusType.PUT_SUCCESS, store.put("a", "1").getStatus());
		assertEquals("1", store.get("a").getValue());
		command("stop");
		assertEquals(StatusType.SERVER_STOPPED, settle(store, StatusType.GET_SUCCESS));
		assertEquals(2, ProcessHandle.current().children().count());
		store.disconnect();
	}

	@Test(timeout = 120000)
	public void addAndRemoveKeepEveryKey() throws Exception {
		command("init 2");
		command("start");
		KVStore store = connect(ports[0]);
		settle(store, StatusType.SERVER_STOPPED);
		for (int i = 0; i < 20; i++)
			store.put("key;" + i, "value;" + i);
		store.disconnect();
		// add brings up the third configured server, whose port shows in the output.
		assertTrue(command("add").contains(":" + ports[2]));
		int moved = 0;
		for (int i = 0; i < 20; i++) {
			// Asked on the new server directly, with no redirection, so GET_SUCCESS there means
			// the key was moved to it.
			KVMessageImp get = new KVMessageImp(KVMessage.MessageType.KV, null, "key;" + i, StatusType.GET);
			if (Servers.send(ports[2], get).getStatus() == StatusType.GET_SUCCESS)
				moved++;
		}
		assertTrue("no key moved to the new server", moved > 0);
		String removed = command("remove");
		assertTrue(removed, removed.contains("was shut down."));
		// If the removed server is not the one on ports[0], that port is still up; otherwise
		// ports[1] is.
		int running = removed.contains(":" + ports[0] + " ") ? ports[1] : ports[0];
		store = connect(running);
		for (int i = 0; i < 20; i++)
			assertEquals("value;" + i, store.get("key;" + i).getValue());
		store.disconnect();
		assertServersLeft(2);
	}

	@Test(timeout = 120000)
	public void shutdownEndsEveryServer() throws Exception {
		command("init 2");
		String shutdown = command("shutdown");
		// Two "was shut down." lines split the text into three parts, so the count is 2.
		assertEquals(shutdown, 2, shutdown.split("was shut down.").length - 1);
		assertServersLeft(0);
		// End of input must end the console just as quit does.
		console.close();
		ecsThread.join(30000);
		assertTrue(output.toString(), output.toString().endsWith("Exiting ECS\n"));
	}

	@Test(timeout = 60000)
	public void showsHelpAndLogLevel() throws Exception {
		assertTrue(command("help").contains("   remove"));
		// loglevel without an argument shows the current level, which must be set.
		assertTrue(!command("loglevel").contains("Log Level null"));
		assertTrue(command("loglevel WARN").contains("New Log Level is WARN"));
		String unknown = command("foo");
		// An unknown command also prints the help.
		assertTrue(unknown, unknown.contains("Unknown Command") && unknown.contains("   remove"));
	}
}
