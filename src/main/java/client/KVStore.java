package client;

import brasaBex.ServerInfo;

import clientCommunication.ClientSocketListener;
import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;

import infrastructure.HasherService;
import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Key/value store library interface, which manage the connection between the client
 * and the server. 
 * This connection is made through the KVCommInterface interface that implenets
 * different methods for this purpose.
 * In orther to avoid concurrent messages, client can only process this messages 
 * one by one. Therefore, client can only handle one single request at time.
 *
 */
public class KVStore implements KVCommInterface, ClientSocketListener{
	private Logger logger = LoggingManager.CreateClientLogger(KVStore.class);
	private String ipaddress;
	int port;
	private ICommunication communication;
	private Queue<KVMessage> messageQueue;
	private HasherService hasherService;
	private Set<KVStorageListener> listeners;
	Map<String, String> metadata;	
	KVMessageImp lastMessageSend;
	
	/**
	 * Initialize KVStore with address and port of KVServer
	 * @param ip the address of the KVServer
	 * @param port the port of the KVServer
	 */
	public KVStore(String ip, int port) {
		listeners = new HashSet<KVStorageListener>();
		ipaddress = ip;
		this.port = port;
		this.messageQueue = new LinkedBlockingQueue<KVMessage>(10);
		try {
			hasherService = new HasherService();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error creating hasher service ", e);
		}
	}	

	@Override
	public void connect() 
			throws Exception {
		logger.info("Connecting ...");
		this.communication = CommunicationFactory.createCommunication(""+port,ipaddress,true);
		communication.run();
		notifyMessage(communication.receiveMessage());
	}

	@Override
	public void disconnect() {
		logger.info("Disconnecting ...");
		if (this.communication != null) {
			communication.disconnect();
         }
		communication = null;
		handleStatus(ClientSocketListener.SocketStatus.DISCONNECTED);
	}

	@Override
	public synchronized KVMessage put(String key, String value) throws Exception {
		if (communication == null) {
			throw(new Exception("Communication is not stablished"));
		}
		return sendMessage(new KVMessageImp(KVMessage.MessageType.KV, value, key, KVMessage.StatusType.PUT));
	}

	@Override
	public synchronized KVMessage get(String key) throws Exception {
		if (communication == null) {
			throw(new Exception("Communication is not stablished"));
		}
		return sendMessage(new KVMessageImp(KVMessage.MessageType.KV, null, key, KVMessage.StatusType.GET));
	}	
	
	/**
	 * Concatenate ip address and port of the current socked address
	 * @return ip-address:port
	 */
	String getCurrentServerInfo() {
		return new ServerInfo(ipaddress, port).toString();
	}
	
	/****************
	 * Smart client methods
	 *******************/	
	/**
	 * Send a message to the server. However, it checks first if the current server allow
	 * storing this key, before send it.
	 * If the current server does not support this server, it would open a socket to the
	 * correspondent server (switchCommunication)
	 * @param message KV message to send
	 * @return
	 * @throws Exception
	 */
	private KVMessage sendMessage(KVMessageImp message)
			throws Exception{
		if (metadata != null) {
			String newServerInfo = hasherService.getServerInfo(metadata, message.getKey());
			if (newServerInfo == null) {
				throw(new Exception("There is no server associated to the key " + message.getKey() ));
			}
			String myServerInfo = getCurrentServerInfo();
			logger.info("Comparing ours " + myServerInfo + " vs " + newServerInfo);
			if (!newServerInfo.equals(myServerInfo)){
				logger.info("Swtichgin comunication in client");
				switchCommunication(newServerInfo);
			}	
		}
		logger.info("Sending " + message ); 
		return send(message);
	}

	/**
	 * Create a new socket with a new address
	 * @param serverInfo
	 * @throws Exception
	 */
	private void switchCommunication(String serverInfo) throws Exception {
		String []tokens = serverInfo.split(":");
		disconnect();
		ipaddress = tokens[0];
		port = Integer.valueOf(tokens[1]);		
		connect();	
	}

	/**
	 * Send a message via the current socket.
	 * @param message
	 * @return
	 * @throws Exception
	 */
	private KVMessage send(KVMessageImp message)
		throws Exception {	
		lastMessageSend = message;
		communication.sendMessage(lastMessageSend);		
		return receive();
	}
	
	/**
	 * Receive a new message via server.
	 * If the server replies with metadata, the metadata is updated and the last
	 * message is sent again.
	 * @return
	 * @throws Exception
	 */
	private KVMessage receive() throws Exception {
		logger.info("Handling Message " );		
		KVMessage kvMessage = communication.receiveMessage();	
		if ( kvMessage == null) {
			logger.info("MEssage received is null");
			return null;
		}
		logger.info("New message received " + kvMessage );
		if (kvMessage.getMessageType().equals(KVMessage.MessageType.INFO)) {
			notifyMessage(kvMessage);
		}		
		else if (kvMessage.getMessageType().equals(KVMessage.MessageType.KV)) {
			notifyMessage(kvMessage);
		}
		else if (kvMessage.getMessageType().equals(KVMessage.MessageType.METADATA)) {
			String metadataValue =  kvMessage.getValue();
			String metadataKey =  kvMessage.getKey();
			logger.info("Getting new metadata " + metadataKey + "  " + metadataValue );
			metadata = hasherService.getHashing(metadataKey, metadataValue);
			kvMessage = sendMessage(lastMessageSend);
		}
		return kvMessage;
	}
	
	private void notifyMessage(KVMessage kvMessage) {
		for(KVStorageListener listener : listeners) {
			listener.handleReply("Reply from server: "+kvMessage.getValue());
		}		
	}

	@Override
	public void AddListener(KVStorageListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Intentionally left empty; replies are handled synchronously in receive().
	 */
	@Override
	public synchronized void handleNewMessage(KVMessage kvMessage) throws Exception{
	}
	
	@Override
	public void handleStatus(SocketStatus status) {
		logger.info("New status received " + status);
		for(KVStorageListener listener : listeners) {
			listener.handleReply("Server is: "+status.toString() );
		}
	}
}
