/*
 * Interactive console for the key-value store. connect creates a KVStore for the given host and
 * port and registers this client as its listener; put and get send requests through it and print
 * each reply. Replies delivered through handleReply are printed with a new prompt. Commands are
 * read from standard input until quit or end of input, after which the connection is closed.
 */
package pelroTix;

import client.KVCommInterface;
import client.KVStorageListener;
import client.KVStore;

import common.messages.KVMessage;

import infrastructure.ExceptionHandler;
import infrastructure.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class KVClient implements Runnable, KVStorageListener {

	private Logger logger = LoggingManager.CreateClientLogger(KVClient.class);
	private KVCommInterface storage;
	private boolean isRunning;
	private String CONSOLE_MESSAGE = "EchoClient>";

	public static void main(String[] args) {
		new KVClient().run();
	}

	@Override
	public void run() {
		logger.info("Starting Application");
		Println("Welcome to EchoClient Kestrel. Version 3.0.");
		isRunning = true;
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		logger.debug("Input Stream Reader created");
		Print(CONSOLE_MESSAGE);
		// An exception from one command is logged and the prompt is shown again, so the loop keeps
		// running until "quit" or the end of input.
		while (isRunning) {
			try {
				String inputOption = input.readLine();
				logger.info(inputOption);
				// End of input ends the console as "quit" does.
				handleInputUser(inputOption == null ? "quit" : inputOption);
			} catch (Exception ex) {
				logger.error(ex);
				ExceptionHandler.Handle(ex);
				Print(CONSOLE_MESSAGE);
			}
		}
		try {
			// Any exception here, including when storage is null because no connection is open, is
			// only logged as a warning.
			storage.disconnect();
		} catch (Exception ex) {
			logger.warn("Storage disconnect has failed.");
		}
		Println("Bye");
		logger.info("Application closed.");
	}

	@Override
	public void handleReply(String msg) {
		// A reply delivered through the listener is followed by a fresh prompt.
		Println(msg);
		Print(CONSOLE_MESSAGE);
	}

	private void handleInputUser(String inputOption) throws Exception {
		// Splitting is on runs of whitespace, so "put a  b" yields ["put","a","b"]. An empty line
		// gives one empty token and ends at "Unknown Command".
		String[] tokens = inputOption.trim().split("\\s+");
		if (tokens.length > 0) {
			String command = tokens[0].toLowerCase();
			logger.info("Input command " + command);
			if (command.compareTo("connect") == 0)
				connect(tokens);
			else if (command.compareTo("disconnect") == 0)
				disconnect(tokens);
			else if (command.compareTo("help") == 0) {
				Println("This is your EchoClient application.");
				PrintHelp();
				Print(CONSOLE_MESSAGE);
			} else if (command.compareTo("loglevel") == 0) {
				setLogLevel(tokens);
				Print(CONSOLE_MESSAGE);
			} else if (command.compareTo("quit") == 0)
				isRunning = false;
			else if (command.compareTo("put") == 0)
				put(tokens);
			else if (command.compareTo("get") == 0) {
				get(tokens);
			} else {
				Println("Unknown Command");
				PrintHelp();
				Print(CONSOLE_MESSAGE);
			}
		}
	}

	private void get(String[] tokens) throws Exception {
		if (storage != null) {
			if (tokens.length < 2)
				Println("Incorrect amount of parameters");
			else {
				Println("Getting Value... ");
				KVMessage reply = storage.get(tokens[1]);
				Println(reply.toString());
				Print(CONSOLE_MESSAGE);
			}
		} else
			Println("Storage not available");
	}

	private void put(String[] tokens) throws Exception {
		if (storage != null) {
			if (tokens.length < 2)
				Println("Incorrect amount of parameters");
			else {
				// Only the third token becomes the value, so "put k hello world" stores "hello",
				// and "put k" sends an empty value.
				String value = "";
				String key = tokens[1];
				if (tokens.length > 2)
					value = tokens[2];
				Println("Putting Value... ");
				KVMessage reply = storage.put(key, value);
				Println(reply.toString());
				Print(CONSOLE_MESSAGE);
			}
		} else
			Println("Storage not available");
	}

	private void setLogLevel(String[] tokens) {
		// No argument shows the current level; one argument sets it; more are rejected.
		if (tokens.length == 1) {
			Println(String.format("Log Level %s", logger.getLevel()));
		} else if (tokens.length == 2) {
			LoggingManager.SetLoggerLevel(tokens[1]);
			Println(String.format("New Log Level is %s", logger.getLevel()));
		} else {
			Println("Incorrect amount of parameters");
		}
	}

	private void disconnect(String[] tokens) throws Exception {
		// Takes no arguments. storage is cleared even when no connection was open, so later put
		// and get print that storage is not available.
		if (tokens.length > 1) {
			Println("Incorrect amount of parameters");
		} else {
			if (storage != null)
				storage.disconnect();
			storage = null;
			logger.debug("Disconnect executed OK");
		}
	}

	private void connect(String[] tokens) throws Exception {
		if (tokens.length != 3) {
			Println("Incorrect amount of parameters");
			Print(CONSOLE_MESSAGE);
		} else {
			// An open connection is closed before a new one replaces it, so at most one KVStore is
			// held.
			if (storage != null)
				storage.disconnect();
			// A non-numeric port throws NumberFormatException, which reaches the run loop and is
			// reported there.
			storage = new KVStore(tokens[1], Integer.parseInt(tokens[2]));
			// Registering before connect puts handleReply in place before the store is connected.
			storage.AddListener(this);
			storage.connect();
			logger.debug("Connect executed OK");
		}
	}

	public void Print(String message) {
		System.out.print(message);
	}

	public void Println(String message) {
		System.out.println(message);
	}

	public void PrintHelp() {
		Println("The following are the commands available:");
		Println("   connect <ip address> <port number>");
		Println("   disconnect");
		Println("   help");
		Println("   loglevel[<New Log Level to set>]");
		Println("   send <message to be sent. Max size of msg 128kb");
		Println("   quit");

	}

}
