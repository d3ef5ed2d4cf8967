package components.server.manager;

import components.base.locking.OReentrantLock;

import java.util.logging.Logger;

/**
 * The server-wide locks. The shutdown lock is a flag, not a thread lock: the thread that stops the
 * services sets it and the next start (possibly on another thread) clears it; while it is set the
 * store, the sync servlet and the queues refuse work.
 */
public class LockManager {
	private static LockManager instance = null;

	private volatile boolean shutDownLock = false;

	/** held while a store migration runs */
	public final OReentrantLock migrateLock = new OReentrantLock();
	/** held while the mail store is read for sync data */
	public final OReentrantLock mailSyncLock = new OReentrantLock();

	public static synchronized LockManager getInstance() {
		if (instance == null) {
			instance = new LockManager();
		}
		return instance;
	}

	public void getShutDownLock() {
		shutDownLock = true;
	}

	public void releaseShutDownLock() {
		shutDownLock = false;
	}

	public boolean isShutDownLock() {
		return shutDownLock;
	}

	public void getMigrateLock() throws InterruptedException {
		migrateLock.lockInterruptibly();
	}

	public void releaseMigrateLock(Logger log) {
		release(migrateLock, "migrate", log);
	}

	public void getMailSyncLock() throws InterruptedException {
		mailSyncLock.lockInterruptibly();
	}

	public void releaseMailSyncLock(Logger log) {
		release(mailSyncLock, "mail sync", log);
	}

	private static void release(OReentrantLock lock, String name, Logger log) {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
			log.finest("released " + name + " lock");
		} else {
			log.warning("The " + name + " lock is not held by this thread: " + lock.getHolderStackTrace());
		}
	}
}
