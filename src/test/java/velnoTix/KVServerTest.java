/*
 * Tests KVServer both as a child process and in this JVM. It covers a bad port argument, greeting
 * several open connections, put, update, delete and get statuses, and refusals from a stopped
 * server and from one that does not own the key.
 */
package velnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import client.KVStore;

import clientCommunication.CommunicationSync;

import common.messages.KVMessage;
import common.messages.KVMessage.StatusType;

import infrastructure.KVMessageImp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KVServerTest {

	@Test(timeout = 30000)
	public void rejectsAPortThatIsNotANumber() throws Exception {
		// Run as its own process because a bad argument makes the server exit with code 1, which
		// waitFor returns.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "velnoTix.KVServer", "abc").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("Invalid argument"));
	}

	@Test(timeout = 30000)
	public void greetsEveryConnectionAtOnce() throws Exception {
		int port = Servers.freePort();
		Servers.waitListening(new KVServer(port), port);
		List<CommunicationSync> connections = new ArrayList<CommunicationSync>();
		try {
			for (int i = 0; i < 5; i++) {
				// All five connect before any greeting is read, so the server must greet each
				// without waiting for another connection.
				connections.add(new CommunicationSync("" + port, "127.0.0.1"));
				connections.get(i).run();
			}
			for (CommunicationSync connection : connections)
				assertEquals(KVMessage.MessageType.INFO, connection.receiveMessage().getMessageType());
		} finally {
			connections.forEach(CommunicationSync::disconnect);
			Servers.stop(port);
		}
	}

	@Test(timeout = 30000)
	public void servesPutGetAndDelete() throws Exception {
		int[] ports = Servers.start(1);
		KVStore store = new KVStore("127.0.0.1", ports[0]);
		try {
			store.connect();
			assertEquals(StatusType.PUT_SUCCESS, store.put("a", "1").getStatus());
			assertEquals(StatusType.PUT_UPDATE, store.put("a", "2").getStatus());
			assertEquals("2", store.get("a").getValue());
			// An empty value deletes; deleting a key that is already gone gives DELETE_ERROR.
			assertEquals(StatusType.DELETE_SUCCESS, store.put("a", "").getStatus());
			assertEquals(StatusType.DELETE_ERROR, store.put("a", "").getStatus());
			assertEquals(StatusType.GET_ERROR, store.get("a").getStatus());
			String value = "v".repeat(3000);
			assertEquals(StatusType.PUT_SUCCESS, store.put("a", value).getStatus());
			assertEquals(value, store.get("a").getValue());
		} finally {
			store.disconnect();
			Servers.stop(ports);
		}
	}

	@Test(timeout = 30000)
	public void refusesWhenStoppedOrNotResponsible() throws Exception {
		// A server given only a port answers SERVER_STOPPED, as the first assertion shows.
		int stopped = Servers.freePort();
		Servers.waitListening(new KVServer(stopped), stopped);
		int[] ports = Servers.start(2);
		try {
			KVMessageImp get = new KVMessageImp(KVMessage.MessageType.KV, null, "a", StatusType.GET);
			assertEquals(StatusType.SERVER_STOPPED, Servers.send(stopped, get).getStatus());
			// "a" hashes into the lower half of the range
			KVMessage reply = Servers.send(ports[1], get);
			assertEquals(StatusType.SERVER_NOT_RESPONSIBLE, reply.getStatus());
			// The refusal carries the server list in the same "ip:port;" form that Servers.start
			// builds.
			assertEquals("127.0.0.1:" + ports[0] + ";127.0.0.1:" + ports[1] + ";", reply.getValue());
			// ports[0] owns "a" but has never stored it.
			assertEquals(StatusType.GET_ERROR, Servers.send(ports[0], get).getStatus());
		} finally {
			Servers.stop(stopped);
			Servers.stop(ports);
		}
	}
}
