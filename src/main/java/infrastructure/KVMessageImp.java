/*
 * A JAXB-bound key-value message that MarshallerKvMessage turns into XML and back. JAXB derives
 * the root element name kvMessageImp from this class name, and that closing tag marks the end of
 * each message on the wire.
 */
package infrastructure;

import common.messages.KVMessage;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class KVMessageImp implements KVMessage {

	private static final long serialVersionUID = 1L;

	private String value;
	private String key;
	private StatusType status;
	private MessageType type;
	private String from;
	private String to;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public KVMessageImp() {
	}
	
	public KVMessageImp(MessageType type, String value, String key, StatusType status) {
		this.type = type;
		this.value = value;
		this.key = key;
		this.status = status;
	}
	
	public KVMessageImp(MessageType type, StatusType status) {
		this.type = type;
		this.status = status;
	}
	
	/**
	 * Leaves key and status null; MarshallerKvMessage uses this form for its UNKNOWN fallback with
	 * an empty value.
	 */
	public KVMessageImp(MessageType type, String value) {
		this.type = type;
		this.value = value;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@XmlElement
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@XmlElement
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public StatusType getStatus() {
		return status;
	}

	@XmlElement
	public void setStatus(StatusType status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// Only fields that are set get appended; e.g. with just key "a" and value "b" this returns
		// "KVMessage  | key a | value b", with two spaces after the prefix.
		String message = "KVMessage ";
		
		if (status != null) {
			message += " | status: " + status;
		}
		if (key != null) {
			message += " | key " + key;
		}
		if (value != null) {
			message += " | value " + value;
		}
		if (type != null) {
			message += " | type " + type;
		}
		
		return message;
	}
	
	@Override
	public MessageType getMessageType() {
		return type;
	}
	
	@XmlElement
	public void setMessageType(MessageType type) {
		this.type = type;
	}
	
	@Override
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	@Override
	public String getTo() {
		return to;
	}
	
	public void setTo(String to) {
		this.to = to;
	}
}
