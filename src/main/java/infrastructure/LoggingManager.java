package infrastructure;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;

/**
 * Gives each class a log4j logger that writes to one file per area under logs/, never to the
 * console, at the level set last.
 */
public class LoggingManager {

	private static Level level = Level.INFO;
	private static Map<String, Appender> appenders = new HashMap<String, Appender>();

	public static Logger CreateEcsLogger(Class<?> type) {
		return CreateLogger(type, "ecs");
	}

	public static Logger CreateClientLogger(Class<?> type) {
		return CreateLogger(type, "client");
	}

	public static Logger CreateServerLogger(Class<?> type) {
		return CreateLogger(type, "server");
	}

	/**
	 * Sets the level of every logger; a name that is not a level keeps the current one.
	 */
	public static synchronized void SetLoggerLevel(String levelName) {
		level = Level.toLevel(levelName, level);
		Enumeration<?> loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements())
			((Logger) loggers.nextElement()).setLevel(level);
	}

	private static synchronized Logger CreateLogger(Class<?> type, String area) {
		Logger logger = Logger.getLogger(type);
		if (logger.getAllAppenders().hasMoreElements())
			return logger;
		try {
			if (!appenders.containsKey(area))
				appenders.put(area, new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), "logs/" + area + ".log"));
			logger.addAppender(appenders.get(area));
		} catch (IOException e) {
			LogLog.error("Cannot write logs/" + area + ".log", e);
		}
		logger.setAdditivity(false);
		logger.setLevel(level);
		return logger;
	}
}
