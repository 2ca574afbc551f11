package clientCommunication;

import common.messages.KVMessage;

public interface ClientSocketListener {

	/**
	 * Method sign for a generic handle method to react
	 * on incoming status events of the client socket.
	 * 
	 * @param pStatus
	 */
	public void handleStatus(SocketStatus pStatus);

	/**
	 * Method sign for a generic handle method to react
	 * on incoming <code>KVMessage</code>s of the client socket.
	 * 
	 * @param pMsg
	 * @throws Exception
	 */
	public void handleNewMessage(KVMessage pMsg) throws Exception;

	/**
	 * CONNECTION_LOST is sent when a read fails while the loop is still running; DISCONNECTED is
	 * sent after an explicit disconnect.
	 */
	public static enum SocketStatus {
		CONNECTED, DISCONNECTED, CONNECTION_LOST
	};
}
