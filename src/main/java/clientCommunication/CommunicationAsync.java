/*
 * Opens a client socket on construction. Once run on its own thread, it reads messages in a loop
 * and hands each decoded KVMessage to every registered listener. sendMessage writes on the
 * caller's thread while run reads. disconnect ends the loop by closing the socket, and listeners
 * hear DISCONNECTED after disconnect and CONNECTION_LOST when a read fails while running.
 */
package clientCommunication;

import common.messages.KVMessage;

import infrastructure.CommunicationCustomException;
import infrastructure.LoggingManager;
import infrastructure.MarshallerKvMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommunicationAsync implements ICommunication {

	private Socket myClientConnection;
	private InputStream myInputStream;
	private OutputStream myOutputStream;
	private Logger logger = LoggingManager.CreateClientLogger(CommunicationAsync.class);

	/**
	 * Walked in full for every received message and status change; a HashSet keeps out duplicate
	 * listeners but gives no notification order.
	 */
	private Set<ClientSocketListener> listeners = new HashSet<ClientSocketListener>();

	private int port = -1;
	private String ipAddress;
	private boolean isRunning;
	
	private MarshallerKvMessage marshaller = new MarshallerKvMessage();

	/**
	 * The socket connects here, so host and I/O errors reach the caller unchanged; only a bad port
	 * is rewrapped, e.g. "80a" gives a NumberFormatException with the port message.
	 */
	public CommunicationAsync(String port, String ipaddress) throws Exception {
		this.ipAddress = ipaddress;
		
		try {
			this.port = Integer.parseInt(port);
			myClientConnection = new Socket(ipAddress, this.port);
		} catch (NumberFormatException ex) {
			throw new NumberFormatException("Error. Port is not in a correct format.");
		}
	}

	@Override
	public void run() {
		try {
			isRunning = true;
			myOutputStream = myClientConnection.getOutputStream();
			myInputStream = new BufferedInputStream(myClientConnection.getInputStream());
			// isRunning is cleared by tearDownConnection, so a disconnect from another thread or a
			// lost connection ends this loop after the current read.
			while (isRunning) {
				try {
					logger.info("Receiving message in while isRunning ");
					KVMessage latestMsg = receiveMessage();
					logger.info("MEssage received, now notifyinf listeners ");
					
					for(ClientSocketListener listener : listeners) {
						logger.info("Notifying listener "+listener);
						listener.handleNewMessage(latestMsg);
					}
				} catch (IOException ioe) {
					// If disconnect closed the socket, isRunning is already false and the
					// resulting IOException is ignored, so listeners get DISCONNECTED rather than
					// CONNECTION_LOST.
					if (isRunning) {
						logger.error("Connection lost!");
						try {
							tearDownConnection();
							for(ClientSocketListener listener : listeners) {
								listener.handleStatus(ClientSocketListener.SocketStatus.CONNECTION_LOST);
							}
						} catch (IOException e) {
							logger.error("Unable to close connection!");
						}
					}
				} catch (Exception e) {
					// Any other failure, including one thrown by a listener, is only logged and
					// the loop keeps reading; listeners after the failing one miss that message.
					logger.error(e);
				}
			}
		} catch (IOException ioe) {
			logger.error("Connection could not be established!");

		} finally {
			// isRunning is still true here when opening the streams failed, so the socket is
			// closed and listeners hear DISCONNECTED.
			if (isRunning) {
				disconnect();
			}
		}
	}

	// accessible by ClientSocketListener
	public synchronized void disconnect() {
		// Once the socket field is null this does nothing, so a second call sends no second
		// DISCONNECTED.
		logger.info("disconnecting ...");
		try {
			if (myClientConnection != null) {
				tearDownConnection();
				for (ClientSocketListener listener : listeners) {
					listener.handleStatus(ClientSocketListener.SocketStatus.DISCONNECTED);
				}
			}
		} catch (IOException ioe) {
			logger.error("Unable to close connection!");
		}
	}

	private void tearDownConnection() throws IOException {
		// Cleared before closing so the reading thread treats the IOException from the closed
		// socket as a requested shutdown.
		isRunning = false;
		logger.info("tearing down connection ...");
		if (myClientConnection != null) {
			if (myInputStream != null)
				myInputStream.close();
			if (myOutputStream != null)
				myOutputStream.close();
			myClientConnection.close();
			// With the socket nulled, later sendMessage calls fail with
			// CommunicationCustomException and later disconnect calls do nothing.
			myClientConnection = null;
			logger.info("connection closed!");
		}
	}

	public void sendMessage(KVMessage message) throws Exception {
		if (myClientConnection == null || myClientConnection.isClosed())
			throw new CommunicationCustomException("Error. There is no connection available or connection has been lost.");

		send(marshaller.getBytes(message));
	}

	public KVMessage receiveMessage() throws IOException {
		return marshaller.getKVMessage(receive());
	}

	/**
	 * Each call blocks until one whole message has arrived, however many reads that takes.
	 */
	private byte[] receive() throws IOException {
		logger.info("Reading bytes");
		byte[] message = marshaller.readBytes(myInputStream);
		// end of stream: the remote side closed the connection
		if (message == null) {
			throw new IOException("Connection closed by remote host.");
		}
		return message;
	}

	private void send(byte[] message) throws Exception {
		logger.info("Writting bytes");
		myOutputStream.write(message);
		myOutputStream.flush();
	}
	
	@Override
	public void addListener(ClientSocketListener listener) { 
		listeners.add(listener);
	}

}
