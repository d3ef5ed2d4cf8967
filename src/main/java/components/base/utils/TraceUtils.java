package components.base.utils;

public class TraceUtils {

	/**
	 * "Class.method:line" of a caller: depth 0 is the method calling getMethodName, 1 its caller.
	 */
	public static String getMethodName(int depth) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// [0] getStackTrace, [1] getMethodName, [2] the calling method
		int i = depth + 2;
		if (i >= st.length)
			return "";
		return st[i].getClassName() + "." + st[i].getMethodName() + ":" + st[i].getLineNumber();
	}

	/** The current thread's stack, one frame a line. */
	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		for (int i = 2; i < st.length; i++)
			sb.append("\n\tat ").append(st[i]);
		return sb.toString();
	}
}
