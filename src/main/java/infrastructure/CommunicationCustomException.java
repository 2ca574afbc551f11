/*
 * Thrown by sendMessage when no open connection exists.
 */
package infrastructure;

public class CommunicationCustomException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationCustomException(String message) {
		super(message);
	}
}
