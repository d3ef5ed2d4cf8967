package components.core.device.list;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.SupplyPart;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/** Supply parts of an agent or the server's global parts. */
@XmlRootElement
public class SupplyPartList extends SyncList<SupplyPart> {

	/** The part of the same supply kind (same unique key), or null. */
	public SupplyPart getByPart(SupplyPart part) throws InterruptedException {
		if (part == null)
			return null;
		String key = part.getUniqueKey();
		this.getReadLock();
		try {
			for (SupplyPart p : this)
				if (p.getUniqueKey().equals(key))
					return p;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	/** Like getByPart, but by the key without the max level. */
	public SupplyPart getByPartOldKey(SupplyPart part) throws InterruptedException {
		String key = part.getOldUniqueKey();
		this.getReadLock();
		try {
			for (SupplyPart p : this)
				if (p.getOldUniqueKey().equals(key))
					return p;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public SupplyPartList getByManufacturer(String manufacturer) throws InterruptedException {
		return getByManufacturerModel(manufacturer, null);
	}

	/** Parts of a manufacturer (and model when not null), ignoring case. */
	public SupplyPartList getByManufacturerModel(String manufacturer, String model) throws InterruptedException {
		SupplyPartList res = new SupplyPartList();
		this.getReadLock();
		try {
			for (SupplyPart p : this)
				if (p.manufacturer != null && p.manufacturer.equalsIgnoreCase(manufacturer)
						&& (model == null || (p.model != null && p.model.equalsIgnoreCase(model))))
					res.add(p);
			return res;
		} finally {
			this.releaseReadLock();
		}
	}

	/** Removes the part with the same id as part. */
	public boolean delete(SupplyPart part) throws InterruptedException {
		return removeById(part.partId);
	}

	public SupplyPartList sortByManuModel() throws InterruptedException {
		this.getWriteLock();
		try {
			Collections.sort(this, (a, b) -> (a.manufacturer + " " + a.model + " " + a.tonerDescription)
					.compareToIgnoreCase(b.manufacturer + " " + b.model + " " + b.tonerDescription));
			return this;
		} finally {
			this.releaseWriteLock();
		}
	}

	public SupplyPartList getFiltered(Map<String, Object> filters) throws InterruptedException {
		return fillFiltered(new SupplyPartList(), filters);
	}

	public SupplyPartList getUnsynced(boolean force, ObjectChangesList changes, Date lastSync) throws InterruptedException {
		return fillUnsynced(new SupplyPartList(), force, changes, lastSync);
	}

	/** Merges the parts of the other side; true when parts were deleted (toners must be reassigned). */
	public boolean Sync(SupplyPartList parts, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler)
			throws Exception {
		return merge(parts, localChanges, remoteChanges, agentHandler, SupplyPart.class.getSimpleName());
	}

	@Override
	protected void persist(SupplyPart part, IAgentHandlers agentHandler) throws Exception {
		agentHandler.getStoreHandler().persistSupplyPart(part);
	}

	@Override
	protected void delete(SupplyPart part, IAgentHandlers agentHandler) throws Exception {
		agentHandler.getStoreHandler().deletePart(part);
	}
}
