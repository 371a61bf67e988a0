/*
 * Writes user commands, plain messages and selections as INFO records to one java.util.logging
 * logger named "ca.ubc.cs.feat", with commands and selections given a fixed prefix.
 */
package ca.ubc.cs.feat.internal.ui;

import java.util.logging.Logger;

/**
 * Logs the user's commands and selections.
 */
public class Log {

	private static final Logger LOGGER = Logger.getLogger("ca.ubc.cs.feat");

	public static void command(String pCommand) {
		LOGGER.info("Command: " + pCommand);
	}

	public static void message(String pMessage) {
		LOGGER.info(pMessage);
	}

	public static void selection(Class<?> pSource, String pSelection) {
		LOGGER.info("Selection in " + pSource.getSimpleName() + ": " + pSelection);
	}
}
