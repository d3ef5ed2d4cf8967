/*
 * Records the message of the latest exception in shared static state and, when asked, logs it at
 * SEVERE under the class and method that ErrorInfo extracts.
 */
package components.server.backend.soap;

import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoapErrorHandler {
	
	public static String lastMessage = "";
	/**
	 * Default logger for the overloads without a Logger argument; it has to be assigned before
	 * they are called with logging on.
	 */
	public static Logger logger;
	
	protected static Exception lastException;

	public static void handleException(Logger log, Exception e, boolean doLog) {
		ErrorInfo ei = new ErrorInfo(e);
		// lastMessage is updated even when logging is off or the exception was already logged.
		lastMessage = ei.getMessage();
		if (doLog) {
			// the same exception is only logged once
			if(lastException != null)
				if(lastException.equals(e))
					return;
			// Only the most recent exception is kept, so an exception seen again after a different
			// one is logged again; equality is Exception's own equals, which compares identity
			// unless a subclass overrides it.
			lastException = e;
			String message = ei.getMessage();
			if (message == null) message = ei.getNestedMessage();
			// Exceptions that are already LoggedException update the state but are not written
			// again.
			if(!(e instanceof LoggedException))
				log.logp(Level.SEVERE, ei.classname, ei.methodname, message);
		}
	}

	public static void handleException(Exception e) {
		handleException(logger, e, true);
	}

	public static void handleException(Logger log, Exception e) {
		handleException(log, e, true);
	}

	public static void handleException(Exception e, boolean doLog) {
		handleException(logger, e, doLog);
	}
	
	/**
	 * Unlike handleException, this always logs, includes the stack trace and ignores
	 * lastException.
	 */
	public static void logException(Logger log, Exception e) {
		ErrorInfo ei = new ErrorInfo(e);
		log.logp(Level.SEVERE, ei.classname, ei.methodname, ei.getMessage(), e);
	}
}
