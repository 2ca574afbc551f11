package common.messages;

/**
 * A message between client, server and ECS: KV messages carry a key and value, METADATA messages
 * carry the hash ranges in the key and the servers in the value, INFO messages carry a text.
 */
public interface KVMessage {

	public enum MessageType {
		KV, METADATA, INFO, UNKNOWN
	}

	public enum StatusType {
		GET, GET_SUCCESS, GET_ERROR, PUT, PUT_SUCCESS, PUT_UPDATE, DELETE_SUCCESS, DELETE_ERROR,
		SERVER_STOPPED, SERVER_WRITE_LOCK, SERVER_NOT_RESPONSIBLE, START, STOP, SHUTDOWN, PUT_ALL
	}

	public String getKey();

	public String getValue();

	public StatusType getStatus();

	public MessageType getMessageType();

	public String getFrom();

	public String getTo();
}
