package components.base.error;

/**
 * Describes one exception: where it was thrown, its message and the message of its root cause.
 */
public class ErrorInfo {

	public String classname;
	public String methodname;
	private String message;
	private String nestedMessage;

	public ErrorInfo(Throwable e) {
		StackTraceElement[] st = e.getStackTrace();
		if (st != null && st.length > 0) {
			classname = st[0].getClassName();
			methodname = st[0].getMethodName();
		}
		message = e.getMessage();
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		nestedMessage = root.getMessage() != null ? root.getMessage() : root.toString();
	}

	public String getMessage() {
		return message;
	}

	public String getNestedMessage() {
		return nestedMessage;
	}
}
