/*
 * Sends messages from the shared code to a single SLF4J logger at info level.
 */
package argo.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging for the shared argo.common code.
 */
public class CommonLogger {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonLogger.class);

	public static void println(Object message) {
		// String.valueOf logs a null message as "null" instead of failing.
		LOGGER.info(String.valueOf(message));
	}
}
