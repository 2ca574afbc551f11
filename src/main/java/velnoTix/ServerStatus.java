package velnoTix;

/**
 * Enum class that represents the different statuses that this server may have:
 * -Stopped: server does not serve to clients. It only response back to server commands
 * -Started: server is actively listening from clients.
 * -Locked: server is processing data, therefore client requests are not served.
 */
public enum ServerStatus {
	STOPPED, STARTED, LOCKED;
}
