/*
 * Keeps an agent's alert handling sets in a lock-guarded list. load replaces the contents with
 * each .xml file of the agent's alert set folder, and the lookup and removal work by set id.
 */
package components.core.device.alerts;

import components.agent.manager.AgentManager;
import components.base.locking.ReadWriteLockList;

import java.io.File;

import javax.xml.bind.JAXB;

/** The alert handling sets of an agent. */
public class AlertHandlingSetList extends ReadWriteLockList<AlertHandlingSet> {

	/** (Re)loads all sets from the agent's alert set folder. */
	public void load(String agentId) throws InterruptedException {
		// The folder is listed before the write lock is taken. Names match case-insensitively, so
		// SET1.XML is read too, and a missing folder gives null and leaves the list empty.
		File[] files = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertSetsPath())
				.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		this.getWriteLock();
		try {
			clear();
			if (files != null)
				for (File f : files)
					add(JAXB.unmarshal(f, AlertHandlingSet.class));
		} finally {
			this.releaseWriteLock();
		}
	}

	public AlertHandlingSet getById(String setId) throws InterruptedException {
		this.getReadLock();
		try {
			for (AlertHandlingSet s : this)
				if (s.setId != null && s.setId.equals(setId))
					return s;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public boolean removeById(String setId) throws InterruptedException {
		AlertHandlingSet s = getById(setId);
		this.getWriteLock();
		try {
			// Returns false when no set has the id.
			return s != null && remove(s);
		} finally {
			this.releaseWriteLock();
		}
	}
}
