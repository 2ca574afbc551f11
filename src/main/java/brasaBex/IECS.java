package brasaBex;

/**
 * Operations ECSClient issues for console commands; the ECS implementation only sends metadata to
 * servers with status ADDED.
 */
public interface IECS {
	/**
	 * Inits count servers in an idle state.
	 * 
	 * @param count 	number of server instances
	 * 
	 * @return		true if the init is successful and false otherwise.
	 */
	boolean initServer(int count);
	/**
	 * Starts the storage service on all server instances that participate in the storage service.
	 */
	void start();
	/**
	 * Stops the service; all participating KVServers are stopped for processing client requests but the processes remain running.
	 */
	void stop();
	/**
	 * Stops all server instances and exits the remote processes.
	 */
	void shutDown();

	/**
	 * Starts the next available server and adds it to the storage service.
	 */
	void addNode() throws Exception;

	/**
	 * Remove a node from the storage service at an arbitrary position.
	 */
	void removeNode();
}
