package components.common;

/**
 * Process-wide flags.
 */
public class Globals {
	/** Set once the database has been compacted in this run. */
	public static volatile boolean isCompacted = false;
}
