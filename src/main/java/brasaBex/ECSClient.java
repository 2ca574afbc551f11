/*
 * Interactive console for the configuration service. main takes the configuration and script file
 * names, the constructor reads the space-separated configuration into an ECS, and run maps each
 * typed command to an IECS call until quit or end of input. After the loop, run calls shutDown on
 * the service before returning.
 */
package brasaBex;

import infrastructure.DataReader;
import infrastructure.ExceptionHandler;
import infrastructure.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ECSClient implements Runnable {

	private Logger logger = LoggingManager.CreateEcsLogger(ECSClient.class);
	private boolean isRunning;
	private String CONSOLE_MESSAGE = "ECS>";
	private IECS ecs;
	private String configurationFileName = "ecs.config";

	public ECSClient(String configurationFileName, String separator, String scriptFile) throws Exception {
		this.configurationFileName = configurationFileName;
		DataReader dataReader = new DataReader(configurationFileName, separator);
		ecs = new ECS(dataReader.getData(), scriptFile);
	}

	@Override
	public void run() {
		logger.info("Starting ECS");
		Println("Welcome to ECS Kestrel. Version 1.0.");
		isRunning = true;
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		logger.debug("Input Stream Reader created");
		Print(CONSOLE_MESSAGE);
		while (isRunning) {
			try {
				String inputOption = input.readLine();
				logger.info(inputOption);
				// End of input ends the console as "quit" does.
				handleInputUser(inputOption == null ? "quit" : inputOption);
			} catch (Exception ex) {
				// An exception from a command, such as addNode when no server is free, is logged
				// and handled, and the loop carries on.
				logger.error(ex);
				ExceptionHandler.Handle(ex);
			}
			if (isRunning)
				Print(CONSOLE_MESSAGE);
		}
		try {
			// Because this runs after the loop, leaving the console stops every server that is
			// still ADDED.
			ecs.shutDown();
		} catch (Exception ex) {
			logger.error("ECS fails shutting down.");
		}
		Println("Exiting ECS");
		logger.info("ECS closed.");
	}

	private void handleInputUser(String inputOption) throws Exception {
		// Splitting on a single whitespace character means "init  3" with two spaces gives
		// ["init", "", "3"], so tokens[1] is empty and parsing reports incorrect parameters.
		String[] tokens = inputOption.trim().split("\\s");
		if (tokens.length > 0) {
			String command = tokens[0].toLowerCase();
			logger.info("Input command " + command);
			if (command.compareTo("init") == 0) {
				int amount = 0;
				try {
					// A missing count throws ArrayIndexOutOfBoundsException and a non-numeric one
					// NumberFormatException; both are caught here, so the command only prints an
					// error.
					amount = Integer.parseInt(tokens[1]);
				} catch (Exception ex) {
					Println("Incorrect parameters for " + command);
					return;
				}
				if (!ecs.initServer(amount))
					Println("Server was not initiated");
			} else if (command.compareTo("start") == 0)
				ecs.start();
			else if (command.compareTo("stop") == 0)
				ecs.stop();
			else if (command.compareTo("shutdown") == 0)
				ecs.shutDown();
			else if (command.compareTo("add") == 0)
				ecs.addNode();
			else if (command.compareTo("remove") == 0)
				ecs.removeNode();
			else if (command.compareTo("help") == 0) {
				Println("This is your ECS application.");
				PrintHelp();
			} else if (command.compareTo("loglevel") == 0) {
				setLogLevel(tokens);
			} else if (command.compareTo("quit") == 0)
				isRunning = false;
			else {
				Println("Unknown Command");
				PrintHelp();
			}
		}
	}

	private void setLogLevel(String[] tokens) {
		if (tokens.length == 1) {
			Println(String.format("Log Level %s", logger.getLevel()));
		} else if (tokens.length == 2) {
			LoggingManager.SetLoggerLevel(tokens[1]);
			// The level printed is read back from this class's logger after LoggingManager applies
			// the new one.
			Println(String.format("New Log Level is %s", logger.getLevel()));
		} else {
			Println("Incorrect amount of parameters");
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
		Println("   init");
		Println("   start");
		Println("   stop");
		Println("   shutdown");
		Println("   add");
		Println("   remove");
		Println("   help");
		Println("   loglevel[<New Log Level to set>]");
		Println("   quit");

	}

	public static void main(String[] args) {
		// Defaults apply when arguments are missing; the first argument replaces the configuration
		// file and the second the script file.
		String configFile = "ecs.config";
		String scriptFile = "script.bat";
		if (args.length > 0)
			configFile = args[0];
		if (args.length > 1)
			scriptFile = args[1];
		String separator = " ";
		try {
			new ECSClient(configFile, separator, scriptFile).run();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
