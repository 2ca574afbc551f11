package client;

/**
 * Listener that receives the replies and status changes reported by the key/value store.
 *
 */
public interface KVStorageListener{
	/**
	 * Notify the listener of a server reply or a socket status change.
	 * @param reply
	 */
	public void handleReply(String reply);
}
