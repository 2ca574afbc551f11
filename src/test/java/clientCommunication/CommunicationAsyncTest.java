/*
 * Checks that an asynchronous ICommunication passes the greeting, each reply and the final
 * disconnect status to its listener. The listener puts everything into one queue, so the test
 * reads them in the order they arrived.
 */
package clientCommunication;

import static org.junit.Assert.assertEquals;

import common.messages.KVMessage;

import infrastructure.KVMessageImp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import velnoTix.Servers;

public class CommunicationAsyncTest {

	@Test(timeout = 30000)
	public void handsGreetingRepliesAndStatusToTheListener() throws Exception {
		int[] ports = Servers.start(1);
		// poll returns null after its timeout, so an event that never arrives fails the assertion.
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		try {
			ICommunication communication = CommunicationFactory.createCommunication("" + ports[0], "127.0.0.1", false);
			communication.addListener(new ClientSocketListener() {
				public void handleStatus(SocketStatus status) {
					received.add(status);
				}

				public void handleNewMessage(KVMessage message) {
					received.add(message);
				}
			});
			// The communication runs on its own thread; the test thread only sends and polls.
			new Thread(communication).start();
			KVMessage greeting = (KVMessage) received.poll(10, TimeUnit.SECONDS);
			assertEquals(KVMessage.MessageType.INFO, greeting.getMessageType());
			communication.sendMessage(new KVMessageImp(KVMessage.MessageType.KV, "1", "a", KVMessage.StatusType.PUT));
			assertEquals(KVMessage.StatusType.PUT_SUCCESS, ((KVMessage) received.poll(10, TimeUnit.SECONDS)).getStatus());
			// A 3000-character value must come back whole in one reply.
			String value = "v".repeat(3000);
			communication.sendMessage(new KVMessageImp(KVMessage.MessageType.KV, value, "a", KVMessage.StatusType.PUT));
			assertEquals(value, ((KVMessage) received.poll(10, TimeUnit.SECONDS)).getValue());
			communication.disconnect();
			// After the two replies, disconnecting must report DISCONNECTED as the last event.
			assertEquals(ClientSocketListener.SocketStatus.DISCONNECTED, received.poll(10, TimeUnit.SECONDS));
		} finally {
			Servers.stop(ports);
		}
	}
}
