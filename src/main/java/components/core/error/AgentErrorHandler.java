/*
 * Routes agent exceptions and error messages to ErrorHandler or to the LogManager log, naming the
 * device when one is given.
 */
package components.core.error;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.device.NetworkDevice;

import java.util.logging.Logger;

/**
 * Logs the errors of an agent's work; errors about a device name the device.
 */
public class AgentErrorHandler {

	/**
	 * Uses the LogManager's main log and always logs.
	 */
	public static void handleException(Exception e) {
		ErrorHandler.handleException(LogManager.logger.getLog(), e, true);
	}

	public static void handleException(Logger log, Exception e, boolean doLog) {
		ErrorHandler.handleException(log, e, doLog);
	}

	public static void handleException(Logger log, Exception e, NetworkDevice device, boolean doLog) {
		// A null device passes a null description, so no device is named.
		ErrorHandler.handleException(log, e, device == null ? null : describe(device), doLog);
	}

	public static void logError(String message, NetworkDevice device) {
		LogManager.logger.getLog().severe(device == null ? message : describe(device) + ": " + message);
	}

	/** "Device: <id> <name> (<ip>)" */
	private static String describe(NetworkDevice device) {
		return "Device: " + device.deviceId + " " + device.name + " (" + device.ipAddress + ")";
	}
}
