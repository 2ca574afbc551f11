/*
 * Common contract for both connection styles built by CommunicationFactory; run prepares the
 * connection.
 */
package clientCommunication;

import common.messages.KVMessage;

public interface ICommunication extends Runnable {

	public void disconnect();
	public void sendMessage(KVMessage message) throws Exception;
	public KVMessage receiveMessage() throws Exception;
	public void addListener(ClientSocketListener listener);

}
