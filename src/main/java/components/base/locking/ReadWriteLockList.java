package components.base.locking;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * An ArrayList with a read/write lock. The list methods themselves do not lock: callers take
 * getReadLock() around iteration and getWriteLock() around changes that must be atomic.
 * Release calls are safe when the lock is not held.
 */
public class ReadWriteLockList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final transient ReadWriteLockObject lock = new ReadWriteLockObject();

	public void getReadLock() throws InterruptedException {
		lock.getReadLock();
	}

	public void releaseReadLock() {
		lock.releaseReadLock();
	}

	public void getWriteLock() throws InterruptedException {
		lock.getWriteLock();
	}

	public void releaseWriteLock() {
		lock.releaseWriteLock();
	}

	public void getReadLock(Logger log) throws InterruptedException {
		lock.getReadLock(log);
	}

	public void releaseReadLock(Logger log) {
		lock.releaseReadLock(log);
	}

	public void getWriteLock(Logger log) throws InterruptedException {
		lock.getWriteLock(log);
	}

	public void releaseWriteLock(Logger log) {
		lock.releaseWriteLock(log);
	}
}
