/*
 * Keeps the recipients of one group in sync, keyed by contactId. A recipient deleted on the other
 * side is also deleted from the store as a contact.
 */
package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;

import java.util.Date;
import java.util.List;

public class RecipientList extends SyncList<Recipient> {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getId(Recipient item) {
		return item.contactId;
	}

	@Override
	protected Date getTimestamp(Recipient item) {
		return item.recordTimestamp;
	}

	@Override
	protected void deleted(Recipient item, IAgentHandlers handlers) throws Exception {
		// This runs only when syncItems is given handlers, so a sync without them only changes the
		// list.
		handlers.getStoreHandler().deleteContact(item);
	}

	@Override
	protected String getObjectType() {
		return "Recipient";
	}

	/**
	 * The result holds the same recipient objects, not copies.
	 */
	public RecipientList getUnsynced(boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		return fillUnsynced(new RecipientList(), force, changes, lastSync);
	}

	public boolean Sync(List<Recipient> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers) throws Exception {
		return syncItems(received, local, remote, handlers);
	}
}
