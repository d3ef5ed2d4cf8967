package components.core.device.list;

import components.agent.interfaces.IAgentHandlers;
import components.base.locking.ReadWriteLockList;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.SyncObject;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A locked list of sync objects: lookup by id, the part that must go to the other side, and
 * the merge of what came from there.
 */
public abstract class SyncList<T extends SyncObject> extends ReadWriteLockList<T> {

	public T getById(String id) throws InterruptedException {
		if (id == null)
			return null;
		this.getReadLock();
		try {
			for (T item : this)
				if (id.equals(item.getObjectId()))
					return item;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public boolean removeById(String id) throws InterruptedException {
		T item = getById(id);
		if (item == null)
			return false;
		this.getWriteLock();
		try {
			return this.remove(item);
		} finally {
			this.releaseWriteLock();
		}
	}

	/** Fills target with the items changed since lastSync (all when forced). */
	protected <L extends SyncList<T>> L fillUnsynced(L target, boolean force, ObjectChangesList changes, Date lastSync)
			throws InterruptedException {
		this.getReadLock();
		try {
			for (T item : this)
				if (item.needsSync(force, changes, lastSync))
					target.add(item);
			return target;
		} finally {
			this.releaseReadLock();
		}
	}

	/**
	 * Merges the items of the other side: new ones are added, newer ones replace the local copy
	 * unless it was changed here later; the deletions the other side reports are removed,
	 * items deleted here are not added again.
	 * Returns true when something was deleted.
	 */
	protected boolean merge(SyncList<T> incoming, ObjectChangesList localChanges, ObjectChangesList remoteChanges,
			IAgentHandlers agentHandler, String className) throws Exception {
		boolean deleted = false;
		if (remoteChanges != null) {
			for (ObjectChange change : remoteChanges.getDeletions(className)) {
				T item = getById(change.objectId);
				if (item != null) {
					removeById(change.objectId);
					delete(item, agentHandler);
					deleted = true;
				}
			}
		}
		if (incoming == null)
			return deleted;
		List<ObjectChange> deletedHere = localChanges == null ? List.of() : localChanges.getDeletions(className);
		for (T in : incoming) {
			T local = getById(in.getObjectId());
			if (local == null && deletedHere.stream().anyMatch(c -> c.objectId != null && c.objectId.equals(in.getObjectId())))
				continue; // deleted here since: stays deleted
			if (local == null) {
				this.getWriteLock();
				try {
					this.add(in);
				} finally {
					this.releaseWriteLock();
				}
				persist(in, agentHandler);
			} else if (local.isOlderThan(in)) {
				local.getWriteLock();
				try {
					SyncObject.copyFields(in, local);
				} finally {
					local.releaseWriteLock();
				}
				persist(local, agentHandler);
			}
		}
		return deleted;
	}

	/** The value of a public field of item, null when it has none. */
	protected Object property(T item, String name) {
		try {
			return item.getClass().getField(name).get(item);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Adds to target the items that pass all filters: "searchValue" must be contained
	 * (ignoring case) in one of the text fields, any other key names a field whose value must
	 * equal the filter value (ignoring case).
	 */
	protected <L extends SyncList<T>> L fillFiltered(L target, Map<String, Object> filters) throws InterruptedException {
		this.getReadLock();
		try {
			for (T item : this) {
				boolean ok = true;
				for (Map.Entry<String, Object> f : filters.entrySet()) {
					if (f.getValue() == null)
						continue;
					String want = f.getValue().toString();
					if (f.getKey().equals("searchValue")) {
						ok = want.isEmpty() || matchesSearch(item, want.toLowerCase());
					} else {
						Object v = property(item, f.getKey());
						ok = v == null ? want.isEmpty() : v.toString().equalsIgnoreCase(want);
					}
					if (!ok)
						break;
				}
				if (ok)
					target.add(item);
			}
			return target;
		} finally {
			this.releaseReadLock();
		}
	}

	private boolean matchesSearch(T item, String search) {
		for (Field f : item.getClass().getFields()) {
			if (f.getType() != String.class)
				continue;
			Object v = property(item, f.getName());
			if (v != null && v.toString().toLowerCase().contains(search))
				return true;
		}
		return false;
	}

	/** Sorts by the field named by the first entry, "ASC" ascending, anything else descending. */
	public SyncList<T> sortBy(Map<String, String> sort) throws InterruptedException {
		Map.Entry<String, String> e = sort.entrySet().iterator().next();
		boolean asc = "ASC".equalsIgnoreCase(e.getValue());
		Comparator<T> cmp = (a, b) -> compareValues(property(a, e.getKey()), property(b, e.getKey()));
		this.getWriteLock();
		try {
			Collections.sort(this, asc ? cmp : cmp.reversed());
			return this;
		} finally {
			this.releaseWriteLock();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof String)
			return ((String) a).compareToIgnoreCase((String) b);
		if (a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	/** Stores an added or changed item; lists kept by their caller store nothing here. */
	protected void persist(T item, IAgentHandlers agentHandler) throws Exception {
	}

	protected void delete(T item, IAgentHandlers agentHandler) throws Exception {
	}
}
