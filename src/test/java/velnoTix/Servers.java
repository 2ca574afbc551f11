/*
 * Test helpers that find free ports, start KVServers in this JVM with metadata that splits the
 * hash range among them, and wait until each accepts connections. send opens one synchronous
 * connection per call, discards the greeting, sends one message and returns the one reply. stop
 * sends SHUTDOWN through send to each port.
 */
package velnoTix;

import clientCommunication.CommunicationSync;

import common.messages.KVMessage;

import infrastructure.HasherService;
import infrastructure.KVMessageImp;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Starts storage servers in the test JVM on free ports of 127.0.0.1 and stops them as the ECS does.
 */
public class Servers {

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts count servers that split the hash range in ascending order, each serving its own part.
	 */
	public static int[] start(int count) throws Exception {
		int[] ports = new int[count];
		String ranges = "", servers = "";
		// With count 2, bound 0 ends the lower half and bound 1 the upper; ranges and servers are
		// joined with ";" in the same order, so position i of each belongs to ports[i].
		List<String> bounds = new HasherService().getUpperBoundHashRangeSorted(count);
		for (int i = 0; i < count; i++) {
			ports[i] = freePort();
			ranges += bounds.get(i) + ";";
			servers += "127.0.0.1:" + ports[i] + ";";
		}
		for (int port : ports)
			waitListening(new KVServer(port, ranges, servers, "127.0.0.1:" + port), port);
		return ports;
	}

	public static KVServer waitListening(KVServer server, int port) throws Exception {
		// Tries to connect up to 102 times, 50 ms apart, then rethrows the last failure.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (Exception e) {
				if (tries > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	public static KVMessage send(int port, KVMessageImp message) throws Exception {
		CommunicationSync communication = new CommunicationSync("" + port, "127.0.0.1");
		communication.run();
		try {
			// Discards the greeting that every connection gets first.
			communication.receiveMessage();
			communication.sendMessage(message);
			return communication.receiveMessage();
		} finally {
			communication.disconnect();
		}
	}

	public static void stop(int... ports) throws Exception {
		for (int port : ports)
			send(port, new KVMessageImp(KVMessage.MessageType.METADATA, KVMessage.StatusType.SHUTDOWN));
	}
}
