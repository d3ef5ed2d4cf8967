/*
 * Keeps the recipient groups in sync, keyed by groupId. It has no deleted override, so removing a
 * group on sync leaves the store untouched. getByRecipeintId looks across the groups for
 * membership.
 */
package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecipientGroupList extends SyncList<RecipientGroup> {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getId(RecipientGroup item) {
		return item.groupId;
	}

	@Override
	protected Date getTimestamp(RecipientGroup item) {
		return item.recordTimestamp;
	}

	@Override
	protected String getObjectType() {
		return "RecipientGroup";
	}

	/** The groups the recipient with this contact id belongs to. */
	public List<RecipientGroup> getByRecipeintId(String contactId) throws InterruptedException {
		List<RecipientGroup> res = new ArrayList<>();
		// The read lock is held for the whole walk, and each group's recipient list takes its own
		// read lock in getById. So a group is returned when any of its recipients has this id; a
		// null id matches none and gives an empty list.
		getReadLock();
		try {
			for (RecipientGroup g : this) {
				if (g.getRecipients().getById(contactId) != null)
					res.add(g);
			}
		} finally {
			releaseReadLock();
		}
		return res;
	}

	public RecipientGroupList getUnsynced(boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		// Fills a new list with the groups changed after lastSync, or with every group when forced
		// or never synced.
		return fillUnsynced(new RecipientGroupList(), force, changes, lastSync);
	}

	public boolean Sync(List<RecipientGroup> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers) throws Exception {
		return syncItems(received, local, remote, handlers);
	}
}
