package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of objects guarded by a read/write lock. Release calls are safe when the lock is not held
 * (so they can sit in a finally after a failed get). The lock is no part of the serialized form.
 */
@XmlTransient
public class ReadWriteLockObject {

	private final transient ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public void getReadLock() throws InterruptedException {
		rwLock.readLock().lockInterruptibly();
	}

	public void releaseReadLock() {
		if (rwLock.getReadHoldCount() > 0)
			rwLock.readLock().unlock();
	}

	public void getWriteLock() throws InterruptedException {
		rwLock.writeLock().lockInterruptibly();
	}

	public void releaseWriteLock() {
		if (rwLock.isWriteLockedByCurrentThread())
			rwLock.writeLock().unlock();
	}

	/** Takes the write lock only if it is free now; true when taken. */
	public boolean tryWriteLocked() {
		return rwLock.writeLock().tryLock();
	}

	@JsonIgnore
	public boolean isWriteLocked() {
		return rwLock.isWriteLocked();
	}

	public void getReadLock(Logger log) throws InterruptedException {
		log.finest("request readlock " + getClass().getSimpleName() + getLogId());
		getReadLock();
		log.finest("got readlock " + getClass().getSimpleName() + getLogId());
	}

	public void releaseReadLock(Logger log) {
		releaseReadLock();
		log.finest("release readlock " + getClass().getSimpleName() + getLogId());
	}

	public void getWriteLock(Logger log) throws InterruptedException {
		log.finest("request writelock " + getClass().getSimpleName() + getLogId());
		getWriteLock();
		log.finest("got writelock " + getClass().getSimpleName() + getLogId());
	}

	public void releaseWriteLock(Logger log) {
		releaseWriteLock();
		log.finest("release writelock " + getClass().getSimpleName() + getLogId());
	}

	/** Identifies this instance in lock log lines. */
	@JsonIgnore
	public String getLogId() {
		return "@" + Integer.toHexString(System.identityHashCode(this));
	}
}
