package serverCommunication;

import common.messages.KVMessage;

/**
 * Writes replies back on the connection that a message came on.
 */
public interface IResponse {

	public void sendResponse(KVMessage message);
}
