package components.base.exceptions;

public class ExceptionUtils {

	/** The messages of the exception and all its causes, joined by " -> ". */
	public static String getFullMessage(Exception e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (sb.length() > 0)
				sb.append(" -> ");
			sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		return sb.toString();
	}
}
