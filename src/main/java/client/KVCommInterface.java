package client;

import common.messages.KVMessage;

/**
 * Represents the library where applications communication with KVStore
 * This interface is used for communication with clients
 * Clients do not need to know any information about the way the server is performing, 
 * meaning that he does not need to know the IP address of the server.
 *
 */
public interface KVCommInterface {

	/**
	 * Creates a socket for communication.
	 * This code is the first code a client must send executed.
	 * After its execution, the client already performs all the communication with the server.
	 * Client does not need to know any other extra IP address/port.
	 * Server will offer to connect to another IP in case it is responsible for other range.
	 * @throws Exception
	 */
	public void connect() throws Exception;
	
	/**
	 * Disconnect communication socket
	 */
	public void disconnect();
	
	public KVMessage put(String key, String value) throws Exception;
	
	public KVMessage get(String key) throws Exception;
	
	/**
	 * Adds a new listener to the library to receive new messages.
	 * @param listener
	 */
	public void AddListener(KVStorageListener listener);
}
