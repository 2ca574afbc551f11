package brasaBex;

/**
 * A configured server and its status in the ECS; a new one is NONE.
 */
public class ServerInfo {

	private String ipAddress;
	private int port;
	private ServerStatus status = ServerStatus.NONE;

	public ServerInfo(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public ServerStatus getStatus() {
		return status;
	}

	public void setStatus(ServerStatus status) {
		this.status = status;
	}

	/**
	 * @return ip-address:port
	 */
	@Override
	public String toString() {
		return ipAddress + ":" + port;
	}
}
