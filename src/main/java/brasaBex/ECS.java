/*
 * Runs the configuration service for a set of storage servers listed in a configuration file. It
 * launches each server as a local process from a one-line script template, connects to it, and
 * keeps a status for each server in serversInfo. Every status check, broadcast and hash
 * computation walks serversInfo in configuration order and acts only on entries marked ADDED, so
 * changing a status is how a server joins or leaves the service. Hash range metadata is recomputed
 * from the ADDED servers and sent as METADATA messages with START, STOP or SHUTDOWN. Each send and
 * receive is blocking and runs one at a time on the caller's thread.
 */
package brasaBex;

import clientCommunication.ClientSocketListener;
import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;

import infrastructure.DataReader;
import infrastructure.HasherService;
import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ECS implements IECS, ClientSocketListener {

	private Logger logger = LoggingManager.CreateEcsLogger(ECS.class);
	private HasherService hasherService;
	/**
	 * Configuration order is kept; it fixes which servers initServer launches and the order of
	 * entries in the hash metadata.
	 */
	private List<ServerInfo> serversInfo;
	/**
	 * This map and servers hold entries only for servers with a live process or connection, keyed
	 * by the same ServerInfo instances held in serversInfo; both entries are removed when a server
	 * is shut down or fails to connect.
	 */
	private Map<ServerInfo, Process> processes;
	private Map<ServerInfo, ICommunication> servers;
	private int amountOfServers, countOfServers;
	/**
	 * Last metadata computed by start or removeNode: index 0 holds the range bounds, index 1 the
	 * server descriptions.
	 */
	String[] hashMetadata;
	String script;
	/**
	 * Placeholders in the script line that getScript replaces with each server's port and host.
	 */
	String keyPort = "<port>";
	String keyHost = "<host>";

	public ECS(List<String[]> serversData, String scriptFile) throws Exception {
		DataReader scriptReader = new DataReader(scriptFile, "");
		// Only the first line of the script file is used as the command template.
		this.script = scriptReader.getDataByLines().get(0);
		this.processes = new HashMap<ServerInfo, Process>();
		this.serversInfo = new ArrayList<ServerInfo>();
		this.servers = new HashMap<ServerInfo, ICommunication>();
		this.amountOfServers = setServerInfo(serversData);
		this.countOfServers = 0;
		this.hasherService = new HasherService();
	}

	private int setServerInfo(List<String[]> serversData) {
		for (String[] metadata : serversData)
			serversInfo.add(new ServerInfo(metadata[1], Integer.parseInt(metadata[2])));
		int amount = serversInfo.size();
		logger.info(String.format("%s servers were identified", amount));
		return amount;
	}

	@Override
	public boolean initServer(int count) {
		if (isServerRunning()) {
			logger.warn(String.format("Server is already running"));
			return false;
		}

		if (count > amountOfServers) {
			logger.warn(String.format("Server was not started because there is not enought amount of servers %s",
					countOfServers));
			return false;
		}

		countOfServers = count;
		for (int i = 0; i < countOfServers; i++) {
			ServerInfo si = serversInfo.get(i);
			addNode(si);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
		return true;
	}

	private void deliverMessage(KVMessage kvMessage) {
		logger.info("Receiving message from server");
		System.out.println(kvMessage.getValue());
	}

	/**
	 * Builds two parallel semicolon-terminated lists over the ADDED servers: one upper bound per
	 * server from hasherService, and that server's description. With running servers A and B and
	 * bounds r0 and r1, the result is {"r0;r1;", "A;B;"}; with none running, both strings are
	 * empty.
	 */
	private String[] calculateHashServersData() {
		logger.info("Calculating hash data");
		String[] returnValues = new String[2];
		returnValues[0] = "";
		returnValues[1] = "";
		List<ServerInfo> serversRunning = getServersRunning();
		if (serversRunning.size() > 0) {
			List<String> ranges = hasherService.getUpperBoundHashRangeSorted(serversRunning.size());
			int i = 0;
			for (ServerInfo si : serversRunning) {
				returnValues[0] += ranges.get(i) + ";";
				returnValues[1] += si.toString() + ";";
				i++;
			}
		}

		logger.info("Hash data calculated");
		return returnValues;
	}

	@Override
	public void start() {
		// Metadata is recomputed from the current ADDED servers before broadcasting, so a start
		// after an add or remove carries the current range split.
		hashMetadata = calculateHashServersData();
		start(hashMetadata);
	}

	private void start(String[] newhashMetadata) {
		// The server list is passed as the second argument and the range bounds as the third.
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, newhashMetadata[1], newhashMetadata[0],
				KVMessage.StatusType.START);
		broadcastMessage(message);
	}

	@Override
	public void stop() {
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, KVMessage.StatusType.STOP);
		broadcastMessage(message);
	}

	@Override
	public void shutDown() {
		System.out.println("Shutting down");
		String[] emptyData = { "", "" };
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED)
				removeNode(si, emptyData);
		}
	}

	private void shutDown(ServerInfo serverInfo) {
		// Both map entries must exist, so this is reached only for servers whose connection
		// addNode stored.
		servers.remove(serverInfo).disconnect();
		processes.remove(serverInfo).destroy();

		serverInfo.setStatus(ServerStatus.REMOVED);
		System.out.println("Server " + serverInfo + " was shut down.");
		logger.info("Server " + serverInfo + " was shut down.");
	}

	@Override
	public void addNode() throws Exception {
		ServerInfo si = getNextAvaiableServer();
		if (si == null)
			throw new Exception("There is no more servers availables");
		addNode(si);
		start();
	}

	private void addNode(ServerInfo si) {

		String script = getScript(si);
		try {
			// Runtime.exec splits the command string on whitespace, so quoted arguments in the
			// template are not kept together.
			Process proc = Runtime.getRuntime().exec(script);
			processes.put(si, proc);
			// Set before connecting: a failed connection turns the status to ERROR, closes the
			// connection and ends the process.
			si.setStatus(ServerStatus.ADDED);

		} catch (IOException e) {
			logger.error("Error starting process ", e);
			si.setStatus(ServerStatus.ERROR);
			return;
		}

		try {
			ICommunication com = null;
			// The new process listens only once its JVM is up: retry while it lives, for up to a minute.
			for (int tries = 0; com == null; tries++) {
				try {
					com = CommunicationFactory.createCommunication(si.getPort() + "", si.getIpAddress(), true);
				} catch (ConnectException e) {
					// With 100 ms between tries, 600 failed attempts come to about a minute; a
					// process that has already exited makes the next failure rethrow at once.
					if (tries >= 600 || !processes.get(si).isAlive())
						throw e;
					Thread.sleep(100);
				}
			}
			com.run();
			servers.put(si, com);
			// The first message the server sends after connecting is read, and its value is
			// printed to standard output before addNode returns.
			deliverMessage(com.receiveMessage());
		} catch (Exception e) {
			logger.error("Error connecting to server ", e);
			si.setStatus(ServerStatus.ERROR);
			// The connection is in servers only if the failure came after it was stored, such as
			// from receiveMessage.
			if (servers.containsKey(si))
				servers.remove(si).disconnect();
			processes.remove(si).destroy();
		}
	}

	private String getScript(ServerInfo si) {
		StringBuilder scriptWithParameters = new StringBuilder(script);
		int index = scriptWithParameters.indexOf(keyHost);
		if (index != -1)
			scriptWithParameters = scriptWithParameters.replace(index, index + keyHost.length(), si.getIpAddress());
		index = scriptWithParameters.indexOf(keyPort);
		if (index != -1)
			scriptWithParameters = scriptWithParameters.replace(index, index + keyPort.length(), si.getPort() + "");
		logger.info(scriptWithParameters.toString());
		return scriptWithParameters.toString();
	}

	@Override
	public void removeNode() {
		if (!isServerRunning()) {
			logger.info("No more servers to disconnect");
			return;
		}
		ServerInfo serverInfo = getRandomServer();
		// Marking REMOVING first makes calculateHashServersData and broadcastMessage leave this
		// server out. It then receives the reduced metadata with SHUTDOWN, and only after it is
		// shut down are the remaining servers sent START with the same metadata; when it was the
		// last server, no START is sent.
		serverInfo.setStatus(ServerStatus.REMOVING);
		String[] newMetadata = calculateHashServersData();
		removeNode(serverInfo, newMetadata);
		hashMetadata = newMetadata;
		if (isServerRunning()) {
			start(hashMetadata);
		}
	}

	private void removeNode(ServerInfo serverInfo, String[] newHashMetadata) {
		logger.info("Server to be removed " + serverInfo);
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, newHashMetadata[1], newHashMetadata[0],
				KVMessage.StatusType.SHUTDOWN);
		sendMessage(serverInfo, message);
		logger.info("Receiving confirmation message....");
		// Blocks until the server answers; a failed receive yields null and the shutdown still
		// proceeds.
		KVMessage confirmationMessage = receiveMessage(serverInfo);
		logger.info("End receiving confirmation message " + confirmationMessage);
		shutDown(serverInfo);
	}

	private ServerInfo getRandomServer() {
		// Callers check isServerRunning first, since an empty candidate list has no valid index.
		List<ServerInfo> randomArray = new ArrayList<ServerInfo>();
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED)
				randomArray.add(si);
		}
		// With three candidates, random*2 is rounded, so values below 0.5 pick index 0, below 1.5
		// index 1, and the rest index 2.
		int randomIndex = (int) Math.round(Math.random() * (randomArray.size() - 1));
		logger.info(String.format("Amount of servers to pick %s. Index selected %s ", randomArray.size(), randomIndex));
		return randomArray.get(randomIndex);
	}

	private KVMessage receiveMessage(ServerInfo serverInfo) {
		logger.info("Receive message from " + serverInfo);
		KVMessage message = null;
		ICommunication communication = servers.get(serverInfo);
		try {
			// Returns null when the read throws; the error is logged and not rethrown.
			message = communication.receiveMessage();
		} catch (Exception e) {
			logger.info(serverInfo);
			logger.error(e);
			e.printStackTrace();
		}
		return message;
	}

	private void unlockServer(ServerInfo serverInfo) {
		logger.info("unlocking server " + serverInfo);
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, KVMessage.StatusType.START);
		sendMessage(serverInfo, message);
	}

	private void sendMessage(ServerInfo serverInfo, KVMessageImp message) {
		logger.info("Sending Message " + serverInfo + " " + message);
		ICommunication communication = servers.get(serverInfo);
		try {
			// The message object is changed in place, so broadcastMessage reuses one instance and
			// each send sets the recipient before writing it.
			message.setFrom("ECS");
			message.setTo(serverInfo.toString());
			communication.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(message);
			logger.error(e);
		}
	}

	private void broadcastMessage(KVMessageImp message) {
		for (ServerInfo serverInfo : serversInfo) {
			// REMOVING, ERROR and any other non-ADDED servers are skipped.
			if (serverInfo.getStatus() == ServerStatus.ADDED)
				sendMessage(serverInfo, message);
		}
	}

	private boolean isServerRunning() {
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				return true;
			}
		}
		return false;
	}

	private int getCountServersRunning() {
		int counter = 0;
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				counter++;
			}
		}
		return counter;
	}

	private List<ServerInfo> getServersRunning() {
		List<ServerInfo> serversRunning = new ArrayList<ServerInfo>();
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				serversRunning.add(si);
			}
		}
		return serversRunning;
	}

	private ServerInfo getNextAvaiableServer() {
		// Prefer never-used servers, then fall back to previously removed ones
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.NONE)
				return si;
		}
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.REMOVED)
				return si;
		}
		// Reached when no server is NONE or REMOVED; addNode turns this into an exception.
		return null;

	}

	@Override
	public synchronized void handleNewMessage(KVMessage kvMessage) {
	}

	@Override
	public void handleStatus(SocketStatus status) {
	}

}
