/*
 * Creates SLF4J loggers backed by Logback, gives each new one the root logger's current level and
 * remembers it by name, so a later root-level change can be pushed to all of them. updateLogLevel
 * sets the root level from a level name and then calls updateAllLogLevels, which copies the root
 * level onto the helper's own logger and onto every cached logger.
 */
package de.jaldavo.ioespa.helper;

import ch.qos.logback.classic.Level;

import de.jaldavo.ioespa.rest.controller.ioprint.StatusController;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LoggingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

/**
 * Helper for Logging
 */
public final class LoggerHelper {

	private LoggerHelper() {
	}
	
	private static final Logger LOGGER = getLogger(LoggerHelper.class);

	/**
	 * Keyed by logger name. Because LOGGER is created before this field is assigned, LOGGER itself
	 * is never stored here and is updated separately in updateAllLogLevels.
	 */
	private static final Map<String, ch.qos.logback.classic.Logger> CACHE = new HashMap<>();

	/**
	 * 
	 * @param className class name
	 * @return Logger
	 */
	public static Logger getLogger(final Class className) {		
		return getLogger(className.getName());
		
	}
	/**
	 * 
	 * @param className class name
	 * @return Logger
	 */
	public static Logger getLogger(final String className) {
		// Any level set for this name elsewhere is overwritten with the root level each time the
		// logger is fetched through this method.
		final Logger logger = LoggerFactory.getLogger(className);
		((ch.qos.logback.classic.Logger) logger).setLevel(((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).getLevel());
		// CACHE is still null while LOGGER is initialized during class loading
		if(CACHE != null) {
			CACHE.put(className, (ch.qos.logback.classic.Logger) logger);
		}
		return logger;
	}

	/**
	 * 
	 * @param logLevelStr logging level as string
	 * @throws LoggingException Exception
	 */
	public static void updateLogLevel(final String logLevelStr) throws LoggingException {
		final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
		// Matching is exact and case-sensitive, so "info" falls to the default branch. A null
		// argument throws NullPointerException from the switch.
		switch (logLevelStr) {
		case "TRACE":
			root.setLevel(Level.TRACE);
			break;
		case "DEBUG":
			root.setLevel(Level.DEBUG);
			break;
		case "INFO":
			root.setLevel(Level.INFO);
			break;
		case "WARN":
			root.setLevel(Level.WARN);
			break;
		case "ERROR":
			root.setLevel(Level.ERROR);
			break;
		default:
			String message = String.format("Ung\u00fcltiges Logging Level: %s", logLevelStr);
			LOGGER.warn(message);
			throw new LoggingException(message);
		}
		updateAllLogLevels();
	}

	/**
	 * updates all log levels
	 */
	public static void updateAllLogLevels() {
		final Level currentLevel = ((ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT")).getLevel();
		LoggingSystem system = LoggingSystem.get(StatusController.class.getClassLoader()); 
		// The StatusController logger is set to INFO through Spring's LoggingSystem on every call,
		// whatever the root level is.
		system.setLogLevel(StatusController.class.getName(), LogLevel.INFO);
		((ch.qos.logback.classic.Logger) LOGGER).setLevel(currentLevel);
		CACHE.keySet().forEach(key -> {
			final ch.qos.logback.classic.Logger logger = CACHE.get(key);
			logger.setLevel(currentLevel);
		});
	}
}
