/*
 * Holds one blocking client connection. The constructor opens the socket, run opens its streams on
 * the calling thread, and the caller then pairs sendMessage with receiveMessage itself. No reader
 * thread or listener takes part: addListener ignores its argument and disconnect notifies no one.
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
import java.net.UnknownHostException;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class CommunicationSync implements ICommunication {

	private Socket myClientConnection;
	private InputStream myInputStream;
	private OutputStream myOutputStream;
	private Logger logger = LoggingManager.CreateClientLogger(CommunicationSync.class);
	
	private int port = -1;
	private String ipAddress;
	private boolean isRunning;
	private MarshallerKvMessage marshaller = new MarshallerKvMessage();

	/**
	 * Connects immediately; only an unparsable port is rethrown with its own message, while socket
	 * errors propagate unchanged.
	 */
	public CommunicationSync(String port, String ipaddress) throws UnknownHostException, IOException, JAXBException {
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
		// run must be called before sendMessage or receiveMessage, since the streams stay null
		// until here; a failure to open them is only logged.
		isRunning = true;
		try {
			myOutputStream = myClientConnection.getOutputStream();
			myInputStream = new BufferedInputStream(myClientConnection.getInputStream());
		} catch (IOException e) {
			logger.error("Error setting connection in communication sync ", e);
		}
	}

	// accessible by ClientSocketListener
	public void disconnect() {
		logger.info("disconnecting ...");
		try {
			if (myClientConnection != null) {
				tearDownConnection();
			}
		} catch (IOException ioe) {
			logger.error("Unable to close connection!");
		}
	}

	/**
	 * After this the socket field is null, so sendMessage rejects further sends and disconnect
	 * becomes a no-op.
	 */
	private void tearDownConnection() throws IOException {
		isRunning = false;
		logger.info("tearing down connection ...");
		if (myClientConnection != null) {
			if (myInputStream != null)
				myInputStream.close();
			if (myOutputStream != null)
				myOutputStream.close();
			myClientConnection.close();
			myClientConnection = null;
			logger.info("connection closed!");
		}
	}

	public void sendMessage(KVMessage message) throws Exception {
		// Checked before marshalling, so sending after disconnect fails with
		// CommunicationCustomException.
		if (myClientConnection == null || myClientConnection.isClosed())
			throw new CommunicationCustomException("Error. There is no connection available or connection has been lost.");

		send(marshaller.getBytes(message));
	}

	private void send(byte[] message) throws Exception {
		logger.info("Writting bytes");
		myOutputStream.write(message);
		myOutputStream.flush();
	}
	
	public KVMessage receiveMessage() throws IOException {
		return marshaller.getKVMessage(receive());
	}
	
	/**
	 * Blocks until one whole message has arrived and returns it. End of stream becomes an
	 * IOException.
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

	@Override
	public void addListener(ClientSocketListener listener) { 
		// Synchronous mode has no listeners; replies arrive only through receiveMessage.
		return;
	}
	
}
