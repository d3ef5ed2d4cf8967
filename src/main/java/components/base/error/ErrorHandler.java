package components.base.error;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions; remembers the message of the last one for callers that report it.
 */
public class ErrorHandler {

	public static volatile String lastMessage = "";
	private static volatile Throwable lastException;

	public static void handleException(Exception e) {
		handleException(LogManager.logger.getLog(), e, true);
	}

	public static void handleException(Logger log, Exception e) {
		handleException(log, e, true);
	}

	public static void handleException(Logger log, Exception e, boolean doLog) {
		handleException(log, e, null, doLog);
	}

	/** text, when given, is logged in front of the exception's message. */
	public static void handleException(Logger log, Exception e, String text, boolean doLog) {
		ErrorInfo ei = new ErrorInfo(e);
		String message = ei.getMessage() != null ? ei.getMessage() : ei.getNestedMessage();
		lastMessage = message;
		// a LoggedException was logged where it was made; the same exception is logged once
		if (!doLog || e instanceof LoggedException || e == lastException)
			return;
		lastException = e;
		if (text != null)
			message = text + ": " + message;
		if (log == null)
			log = LogManager.logger.getLog();
		log.logp(Level.SEVERE, ei.classname, ei.methodname, message);
		log.log(Level.FINE, message, e);
	}

	/** Logs the exception with its stack trace. */
	public static void logException(Logger log, Exception e) {
		ErrorInfo ei = new ErrorInfo(e);
		lastMessage = ei.getMessage() != null ? ei.getMessage() : ei.getNestedMessage();
		log.logp(Level.SEVERE, ei.classname, ei.methodname, lastMessage, e);
	}
}
