/*
 * Keeps the customer's locations in sync, keyed by contactId. Syncing through syncItems also
 * deletes the removed ones from the store.
 */
package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChangesList;

import java.util.Date;
import java.util.List;

public class LocationList extends SyncList<Location> {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getId(Location item) {
		// The id that syncItems and getById match on, both for received items and for recorded
		// deletions.
		return item.contactId;
	}

	@Override
	protected Date getTimestamp(Location item) {
		return item.recordTimestamp;
	}

	@Override
	protected void deleted(Location item, IAgentHandlers handlers) throws Exception {
		// A location deleted on the other side is also removed from the store, not only from this
		// list.
		handlers.getStoreHandler().deleteContact(item);
	}

	@Override
	protected String getObjectType() {
		return "Location";
	}

	/**
	 * Fills a fresh list, so the result can be sent without holding this list's lock.
	 */
	public LocationList getUnsynced(boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		return fillUnsynced(new LocationList(), force, changes, lastSync);
	}

	/** userId: who the sync runs for, logged when given. */
	public boolean Sync(List<Location> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers, String userId)
			throws Exception {
		if (userId != null)
			LogManager.logger.getLogSync().fine("Locations synced for user " + userId);
		return syncItems(received, local, remote, handlers);
	}
}
