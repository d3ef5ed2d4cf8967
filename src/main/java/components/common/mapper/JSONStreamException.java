package components.common.mapper;

/**
 * A value could not be written to or read from JSON.
 */
public class JSONStreamException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
