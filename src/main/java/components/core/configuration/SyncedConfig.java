package components.core.configuration;

import components.common.objectchanges.ObjectChangesList;

import java.util.Date;

/**
 * A config the agent and the server exchange on sync; its record timestamp tells when it was last
 * changed.
 */
public interface SyncedConfig {

	public Date getRecordTimestamp();

	public void setRecordTimestamp(Date recordTimestamp);

	/** Marks the config as changed now. */
	public default void updateTimestamp() {
		setRecordTimestamp(new Date());
	}

	/** Moves the record timestamp forward to ts (never back). */
	public default void updateMaxTimestamp(Date ts) {
		if (ts != null && (getRecordTimestamp() == null || ts.after(getRecordTimestamp())))
			setRecordTimestamp(ts);
	}

	/** True when forced, never synced, changed after lastSync or with recorded property changes. */
	public default boolean needsSync(boolean force, ObjectChangesList changes, Date lastSync) {
		Date ts = getRecordTimestamp();
		if (force || lastSync == null || ts == null || ts.after(lastSync))
			return true;
		return changes != null && !changes.getMaxChanges(null, getClass().getSimpleName()).isEmpty();
	}

	/**
	 * Merges into this (received) config the properties changed on orig's side later than on this
	 * side, and returns this.
	 */
	@SuppressWarnings("unchecked")
	public default <T extends SyncedConfig> T syncPropertyChanges(T orig, ObjectChangesList origChanges, ObjectChangesList changes) throws Exception {
		String type = getClass().getSimpleName();
		if (origChanges != null)
			ObjectChangesList.syncPropertyChanges(orig, origChanges.getMaxChanges(null, type), this, changes == null ? null : changes.getMaxChanges(null, type));
		return (T) this;
	}
}
