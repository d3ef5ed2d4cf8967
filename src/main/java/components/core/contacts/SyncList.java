package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A list of objects that an agent and the server both keep and exchange on sync. Items are found
 * by id; the object changes recorded on each side decide which property value wins.
 */
public abstract class SyncList<T> extends ReadWriteLockList<T> {

	private static final long serialVersionUID = 1L;

	protected abstract String getId(T item);

	protected abstract Date getTimestamp(T item);

	/** The object type the change lists record for the items (their class name). */
	protected abstract String getObjectType();

	public T getById(String id) throws InterruptedException {
		if (id == null)
			return null;
		getReadLock();
		try {
			for (T item : this) {
				if (id.equals(getId(item)))
					return item;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	/** Adds to res the items changed after lastSync (all when forced or never synced). */
	protected <L extends SyncList<T>> L fillUnsynced(L res, boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		getReadLock();
		try {
			for (T item : this) {
				if (needsSync(getObjectType(), getId(item), getTimestamp(item), force, changes, lastSync))
					res.add(item);
			}
		} finally {
			releaseReadLock();
		}
		return res;
	}

	/**
	 * Takes over the items received from the other side: new ones are added, known ones replaced by
	 * the received copy, except for the properties changed here later than there. Items deleted
	 * there (a delete in remote) are removed, items deleted here are not added again. Returns true
	 * when items were removed.
	 */
	protected boolean syncItems(List<T> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers) throws Exception {
		boolean removed = false;
		int added = 0;
		getWriteLock();
		try {
			if (remote != null) {
				for (ObjectChange c : remote.getDeletions(getObjectType())) {
					int idx = indexOfId(c.objectId);
					if (idx >= 0) {
						T item = remove(idx);
						if (handlers != null)
							deleted(item, handlers);
						removed = true;
					}
				}
			}
			if (received != null) {
				List<ObjectChange> deletedHere = local == null ? null : local.getDeletions(getObjectType());
				for (T item : received) {
					int idx = indexOfId(getId(item));
					if (idx < 0) {
						// deleted here since: stays deleted
						if (deletedHere != null && deletedHere.stream().anyMatch(c -> Objects.equals(c.objectId, getId(item))))
							continue;
						add(item);
						added++;
					} else {
						syncPropertyChanges(get(idx), local, item, remote, getObjectType(), getId(item));
						set(idx, item);
					}
				}
			}
		} finally {
			releaseWriteLock();
		}
		if (handlers != null)
			LogManager.logger.getLogSync().finer("Agent: " + handlers.getAgentId() + " " + getObjectType() + " synced, " + added + " added"
					+ (removed ? ", some removed" : ""));
		return removed;
	}

	/** Removes a deleted item from the store too; contacts have nothing else to remove. */
	protected void deleted(T item, IAgentHandlers handlers) throws Exception {
	}

	private int indexOfId(String id) {
		for (int i = 0; i < size(); i++) {
			if (Objects.equals(id, getId(get(i))))
				return i;
		}
		return -1;
	}

	/** True when forced, never synced, changed since lastSync or with recorded changes. */
	static boolean needsSync(String objectType, String objectId, Date timestamp, boolean force, ObjectChangesList changes, Date lastSync) {
		if (force || lastSync == null || timestamp == null || timestamp.after(lastSync))
			return true;
		return changes != null && !changes.getMaxChanges(objectId, objectType).isEmpty();
	}

	/**
	 * Copies into target each public property of orig that was changed on orig's side later than on
	 * target's side. Returns true when a value was taken over.
	 */
	static boolean syncPropertyChanges(Object orig, ObjectChangesList origChanges, Object target, ObjectChangesList targetChanges,
			String objectType, String objectId) throws IllegalAccessException {
		if (orig == null || target == null || origChanges == null)
			return false;
		Map<String, ObjectChange> local = origChanges.getMaxChanges(objectId, objectType);
		Map<String, ObjectChange> other = targetChanges == null ? null : targetChanges.getMaxChanges(objectId, objectType);
		boolean changed = false;
		for (ObjectChange lc : local.values()) {
			Field f;
			try {
				f = target.getClass().getField(lc.propertyName);
			} catch (NoSuchFieldException e) {
				continue;
			}
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			ObjectChange rc = other == null ? null : other.get(lc.propertyName);
			if (rc == null || rc.recordTimestamp == null || (lc.recordTimestamp != null && lc.recordTimestamp.after(rc.recordTimestamp))) {
				Object v = f.get(orig);
				if (!Objects.equals(v, f.get(target))) {
					f.set(target, v);
					changed = true;
				}
			}
		}
		return changed;
	}
}
