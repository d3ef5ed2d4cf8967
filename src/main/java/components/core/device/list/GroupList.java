/*
 * Holds an agent's device groups as a sync list. getUnsynced picks the groups to send, Sync merges
 * the other side's groups, and the overrides store or delete each merged group through the agent's
 * store handler.
 */
package components.core.device.list;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceGroup;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/** The device groups of an agent. */
@XmlRootElement
public class GroupList extends SyncList<DeviceGroup> {

	public DeviceGroup getByLocationId(String locationId) throws InterruptedException {
		this.getReadLock();
		try {
			for (DeviceGroup g : this)
				if (g.locationId != null && g.locationId.equals(locationId))
					return g;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public GroupList getUnsynced(boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		return fillUnsynced(new GroupList(), force, changes, lastSync);
	}

	public boolean Sync(GroupList groups, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler)
			throws Exception {
		// The simple class name selects which entries of the change lists refer to groups.
		return merge(groups, localChanges, remoteChanges, agentHandler, DeviceGroup.class.getSimpleName());
	}

	@Override
	protected void persist(DeviceGroup group, IAgentHandlers agentHandler) throws Exception {
		agentHandler.getStoreHandler().persistDeviceGroup(group);
	}

	@Override
	protected void delete(DeviceGroup group, IAgentHandlers agentHandler) throws Exception {
		agentHandler.getStoreHandler().deleteDeviceGroup(group);
	}
}
