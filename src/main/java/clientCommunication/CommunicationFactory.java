/*
 * Picks the blocking CommunicationSync or the listener-driven CommunicationAsync by flag; either
 * constructor opens the socket at once.
 */
package clientCommunication;

public class CommunicationFactory {

	public static ICommunication createCommunication(String port, String ipaddress, boolean isSynchronous) throws Exception {
		ICommunication communication;

		if (isSynchronous) {
			communication = new CommunicationSync(port, ipaddress);
		}
		else {
			communication = new CommunicationAsync(port, ipaddress);
		}
		return communication;
	}
}
