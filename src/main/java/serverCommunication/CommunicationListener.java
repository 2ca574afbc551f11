package serverCommunication;

import common.messages.KVMessage;

/**
 * Receives each message that a connection of the server reads.
 */
public interface CommunicationListener {

	/**
	 * @param message the message read
	 * @param response writes a reply back on the connection that the message came on
	 */
	public void notifyMessage(KVMessage message, IResponse response);
}
