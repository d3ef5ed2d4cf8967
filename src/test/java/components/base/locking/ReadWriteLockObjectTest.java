package components.base.locking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ReadWriteLockObjectTest {
	@Test
	void releaseWhenNotHeldIsHarmlessAndFreesNoOtherHolder() throws Exception {
		ReadWriteLockList<String> list = new ReadWriteLockList<>();
		list.releaseReadLock();
		list.releaseWriteLock();
		ReadWriteLockObject o = new ReadWriteLockObject();
		o.getWriteLock();
		o.getWriteLock();
		// another thread's stray releases neither throw nor free this thread's lock
		assertFalse(CompletableFuture.supplyAsync(() -> {
			o.releaseWriteLock();
			o.releaseReadLock();
			return o.tryWriteLocked();
		}).get());
		o.releaseWriteLock();
		assertTrue(o.isWriteLocked());
		o.releaseWriteLock();
		o.releaseWriteLock();
		assertFalse(o.isWriteLocked());
		// a read lock held elsewhere blocks writers, also after a stray release here
		CompletableFuture.runAsync(() -> {
			try {
				o.getReadLock();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}).get();
		o.releaseReadLock();
		assertFalse(o.tryWriteLocked());
	}
}
