package components.base.exceptions;

/**
 * An exception whose cause has been logged already; handlers pass it on without logging it again.
 */
public class LoggedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoggedException(String message) {
		super(message);
	}

	public LoggedException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
