/*
 * Accepts TCP connections in run and gives each its own thread running serve. serve builds a
 * per-connection marshaller and an IResponse that writes marshalled bytes to that socket, sends
 * the greeting, then loops reading frames and passes each decoded message with that response to
 * the one listener, which all connection threads share. stopServer closes the listening socket
 * that run opened, which ends the accept loop.
 */
package serverCommunication;

import common.messages.KVMessage;

import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;
import infrastructure.MarshallerKvMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Listens on a port and serves each connection on its own thread: first one INFO greeting, then
 * every message read is handed to the listener with a response for that connection.
 */
public class Server extends Thread {

	private Logger logger = LoggingManager.CreateServerLogger(Server.class);
	private int port;
	private CommunicationListener listener;
	private ServerSocket serverSocket;

	public Server(int port, CommunicationListener listener) {
		this.port = port;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			logger.info("Listening on port " + port);
			while (true) {
				// Blocks until a client connects; closing the socket in stopServer makes it throw,
				// and that is the normal way out of this loop.
				Socket client = serverSocket.accept();
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException e) {
			logger.info("Server stopped listening on port " + port + ": " + e.getMessage());
		}
	}

	/**
	 * A connection that its peer closes ends here, and only this one.
	 */
	private void serve(Socket client) {
		try (Socket connection = client) {
			MarshallerKvMessage marshaller = new MarshallerKvMessage();
			InputStream input = new BufferedInputStream(connection.getInputStream());
			OutputStream output = connection.getOutputStream();
			// A write failure is only logged, so the reading loop goes on.
			IResponse response = message -> {
				try {
					output.write(marshaller.getBytes(message));
					output.flush();
				} catch (IOException e) {
					logger.error("Error sending response ", e);
				}
			};
			response.sendResponse(new KVMessageImp(KVMessage.MessageType.INFO,
					"Connection to KVServer established: " + connection.getLocalSocketAddress()));
			byte[] bytes;
			// A null from readBytes marks the end of the stream. Each message is handled before
			// the next is read, so one connection's messages are handled in order.
			while ((bytes = marshaller.readBytes(input)) != null)
				listener.notifyMessage(marshaller.getKVMessage(bytes), response);
			logger.info("Connection closed by " + connection.getRemoteSocketAddress());
		} catch (Exception e) {
			logger.error("Connection ended ", e);
		}
	}

	/**
	 * Connections already accepted keep their threads.
	 */
	public void stopServer() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.error("Error closing server socket ", e);
		}
	}
}
