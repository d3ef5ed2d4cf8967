package components.base.locking;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A ReentrantLock that can tell where its holder is, to report possible deadlocks.
 */
public class OReentrantLock extends ReentrantLock {

	private static final long serialVersionUID = 1L;

	/** The stack of the thread holding the lock, or "" when it is free. */
	public String getHolderStackTrace() {
		Thread owner = getOwner();
		if (owner == null)
			return "";
		StringBuilder sb = new StringBuilder(owner.getName());
		for (StackTraceElement e : owner.getStackTrace())
			sb.append("\n\tat ").append(e);
		return sb.toString();
	}
}
