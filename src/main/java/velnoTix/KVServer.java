package velnoTix;

import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;

import infrastructure.HasherService;
import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import serverCommunication.CommunicationListener;
import serverCommunication.IResponse;
import serverCommunication.Server;

/**
 * Server key/value store, which manage all the connected clients and their respective
 * KV_messages.
 */
public class KVServer implements CommunicationListener{
	private Logger logger = LoggingManager.CreateServerLogger(KVServer.class);
	private Server server;
	private ServerStatus statusServer;
	Map<String, String> keyValueStorage;
	Map<String, String> metadata;
	private String myServerInfo = "";
	private HasherService hasherService;
	private String myKeysMetadata;
	private String myValuesMetadata;

	/**
	 * Initialize KVServer with selected port to listen.
	 * This server will be in STOPPED status.
	 * 
	 */
	public KVServer(int port) {
		keyValueStorage = new HashMap<String, String>();
		metadata = new HashMap<String, String>();
		statusServer = ServerStatus.STOPPED;
		try {
			hasherService = new HasherService();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error creating hasher service ", e);
		}
		server = new Server(port, this);		
		server.start();
		
		System.out.println("Running in port " + port);
	}
	
	/**
	 * Class constructor for a server with metadata already set up
	 * @param port Port to listen
	 * @param key Keys hash ranges
	 * @param value KeyTo + nodes
	 * @param to server info (ip:port)
	 */
	public KVServer(int port, String key, String value, String to) {
		this(port);
		fillMetadata(key,value, to);
		statusServer = ServerStatus.STARTED;
	}
	
	/**
	 * @param args contains the port number at args[0].
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException{
		try {
			int port=50000;
			if (args.length!=1) {
				System.out.println("Using default port");				
			}else {
				port = Integer.parseInt(args[0]);
			}
			new KVServer(port);
		} catch (NumberFormatException nfe) {
			System.out.println("Error! Invalid argument <port>! Not a number!");
			System.out.println("Usage: Server <port>!");
			System.exit(1);
		}
	}
	
	@Override
	public void notifyMessage(KVMessage message, IResponse response) {
		KVMessage result = null;
		String replyMessage = "";
		try {
			result = handleMessage(message);
		}
		catch (Exception e1) {
			replyMessage = "ERROR in notify message method: " + e1.getMessage();
			logger.error(replyMessage, e1);
			result = new KVMessageImp(KVMessage.MessageType.INFO, replyMessage);
		}
		if (result != null) {
			response.sendResponse(result);
		}
		if (message.getStatus().equals(KVMessage.StatusType.SHUTDOWN)) {
			server.stopServer();
		}
	}
	
	/**
	 * Handler for all incoming messages
	 * @param message KV message
	 * @return KV message to be send to listening clients 
	 * @throws Exception
	 */
	private synchronized KVMessage handleMessage(KVMessage message) throws Exception {
		KVMessage  result = null;
		if (message.getMessageType().equals(KVMessage.MessageType.KV)) {
			logger.info("handling KV message");
			result = handleKvMessage(message);
		}
		else if (message.getMessageType().equals(KVMessage.MessageType.METADATA)) {
			logger.info("handling metadata message");
			result = handleMetadataMessage(message);
		}
		return result;		
	}

	/**
	 * Handler for metadata incoming messages
	 * @param message
	 * @return KV reply to client 
	 */
	private KVMessage handleMetadataMessage(KVMessage message) {
		KVMessage  result = null;
		if (message.getStatus().equals(KVMessage.StatusType.START)) {
			statusServer = ServerStatus.LOCKED;
			fillMetadata(message.getKey(), message.getValue(), message.getTo());
			reallocateData();
			statusServer = ServerStatus.STARTED;
		} else if (message.getStatus().equals(KVMessage.StatusType.STOP)) {		
			statusServer = ServerStatus.STOPPED;
		} else if (message.getStatus().equals(KVMessage.StatusType.PUT_ALL)) {
			String key = message.getKey();
			String value =  message.getValue();
			if (key != null && value != null) {
				String[] keys = key.split(";");
				String[] values = value.split(";");
				for (int i=0;i<keys.length;i++) {
					keyValueStorage.put(URLDecoder.decode(keys[i], StandardCharsets.UTF_8),
							URLDecoder.decode(values[i], StandardCharsets.UTF_8));
				}
			}
		} else if (message.getStatus().equals(KVMessage.StatusType.SHUTDOWN)) {
			fillMetadata(message.getKey(), message.getValue(), message.getTo());
			reallocateData();
			result = new KVMessageImp(KVMessage.MessageType.METADATA, KVMessage.StatusType.SHUTDOWN);
		}		
		return result;
	}

	/**
	 * Handler for key/value client messages. Depending on the status will be the handling.
	 * @param message Incoming message from a client
	 * @return KV reply (to be send) to a client/ecs
	 */
	private KVMessage handleKvMessage(KVMessage message) {
		KVMessage  result = null;
		String value = null;
		if (statusServer.equals(ServerStatus.STOPPED)) {
			result = new KVMessageImp(KVMessage.MessageType.KV, KVMessage.StatusType.SERVER_STOPPED);
		} else if (statusServer.equals(ServerStatus.LOCKED)) {
			result = new KVMessageImp(KVMessage.MessageType.KV, KVMessage.StatusType.SERVER_WRITE_LOCK);
		} else if (!validateMessage(message)) {
			logger.info("Message key does not correspond to this server " + myServerInfo);
			result = new KVMessageImp(KVMessage.MessageType.METADATA, myValuesMetadata , myKeysMetadata, KVMessage.StatusType.SERVER_NOT_RESPONSIBLE);
		} else {			
			logger.info("Message corresponds to this server " + myServerInfo);
			if (message.getStatus().equals(KVMessage.StatusType.GET)){
				String key = message.getKey();
				KVMessage.StatusType statusMessage = KVMessage.StatusType.GET;
				if (keyValueStorage.containsKey(key)) {
					statusMessage = KVMessage.StatusType.GET_SUCCESS;
					value = keyValueStorage.get(key);
				} else {
					statusMessage =	KVMessage.StatusType.GET_ERROR;
					value = "";
				}
				result = new KVMessageImp(KVMessage.MessageType.KV, value, key, statusMessage);
			} else if (message.getStatus().equals(KVMessage.StatusType.PUT)){
				String key = message.getKey();
				KVMessage.StatusType statusMessage = KVMessage.StatusType.PUT;
				value = message.getValue();
				if ( value == null || value.equals("") || value.equals("null")) {
					statusMessage = KVMessage.StatusType.DELETE_ERROR;
					if (keyValueStorage.containsKey(key)) {
						keyValueStorage.remove(key);
						statusMessage = KVMessage.StatusType.DELETE_SUCCESS;
					}
				} else {
					if (keyValueStorage.containsKey(key)) {
						statusMessage = KVMessage.StatusType.PUT_UPDATE;
					} else {
						statusMessage = KVMessage.StatusType.PUT_SUCCESS;
					}
					keyValueStorage.put(key, value);
				}		
				result = new KVMessageImp(KVMessage.MessageType.KV, value, key, statusMessage);
			}
		}
		return result;			
	}
	
	/**
	 * Validate that the incoming message corresponds to this server structure.
	 * @param message
	 * @return
	 */
	private boolean validateMessage(KVMessage message) {
		logger.info("Validating Message " + message.getKey() + " / " + message.getValue());
		String hashKeyData = hasherService.getHash(message.getKey());
		logger.info(String.format("Hashes to compare %s and %s", hashKeyData, hasherService.getUpperHashBound()));
		return hasherService.isHashInRange(hashKeyData);
	}
	
	/**
	 * Reallocate data when the keyRange are modified. It will send all the data to the
	 * correspondent server. This method uses the metadata already loaded
	 */
	private void reallocateData() {
		if (metadata.isEmpty()){
			return;
		}
		logger.info("Reallocating data ... ");
		Map<String, KVMessageImp> dataToReallocate = new HashMap<String, KVMessageImp>();
		for (String key : keyValueStorage.keySet()) {
			String serverInfo = hasherService.getServerInfo(metadata, key);
			if (serverInfo != null) {
				if (!serverInfo.equals(myServerInfo)){
					if (!dataToReallocate.containsKey(serverInfo)) {
						KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, "", "", KVMessage.StatusType.PUT_ALL);
						message.setTo(serverInfo);
						dataToReallocate.put(serverInfo, message);
					}
					KVMessageImp message = dataToReallocate.get(serverInfo);
					String currentKey = message.getKey();
					String currentValue = message.getValue();
					// Encoded, so that a ';' inside a key or value does not split it.
					currentKey += URLEncoder.encode(key, StandardCharsets.UTF_8) + ";";
					currentValue += URLEncoder.encode(keyValueStorage.get(key), StandardCharsets.UTF_8) + ";";
					message.setKey(currentKey);
					message.setValue(currentValue);
				}
			} else {
				logger.warn("Server was not found to distribute the key " + key);
			}
		}
		sendPutAllMessage(dataToReallocate.values());
	}	
	
	/**
	 * Send reDistribution of the data to the neightbor servers
	 * @param collection
	 */	
	private void sendPutAllMessage(Collection<KVMessageImp> collection) {
		for (KVMessageImp message : collection){
			String []tokens = message.getTo().split(":");
			String ipaddress = tokens[0];
			String port = tokens[1];		
			logger.info(String.format("Distributing data from %s to %s", myServerInfo, message.getTo()) );
			ICommunication com = null;
			try {
				com = CommunicationFactory.createCommunication(port,ipaddress, true);
				com.run();
				logger.info(com.receiveMessage().getValue());
				com.sendMessage(message);
			} catch (Exception e) {
				logger.error("Error redistributing message ", e);
			} finally {
				if (com != null)
					com.disconnect();
			}			
		}
	}
	
	/**
	 * Fill metadata with all the keyRanges
	 * @param key Keys hash ranges
	 * @param value KeyTo + nodes
	 * @param to keyTo
	 */
	private void fillMetadata(String key, String value, String to) {
		logger.info(String.format("Server setting metadata for %s. key : %s value: %s",to, key, value));
		myServerInfo = to;
		myKeysMetadata = key;
		myValuesMetadata = value;
		if (key == null || key.equals("")) {
			metadata.clear();
			return;
		}
		hasherService.setMyServerInfo(myServerInfo);
		metadata = hasherService.getHashing(key, value);
	}
}
