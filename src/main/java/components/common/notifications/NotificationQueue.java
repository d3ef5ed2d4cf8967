package components.common.notifications;

import components.base.locking.ReadWriteLockList;

/**
 * The notifications waiting to be sent.
 */
public class NotificationQueue extends ReadWriteLockList<NotificationBase> {

	public NotificationQueue() {
		super();
	}

	/** A snapshot of another queue (the caller holds its lock). */
	public NotificationQueue(NotificationQueue queue) {
		super();
		addAll(queue);
	}
}
