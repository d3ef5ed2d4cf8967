package components.core.sync;

import components.agent.manager.AgentManager;
import components.base.locking.ReadWriteLockList;
import components.common.contacts.Contact;

import java.io.File;
import java.sql.Timestamp;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The thin agent clients an agent reported. */
@XmlRootElement
public class ThinAgentClientList extends ReadWriteLockList<ThinAgentClient> {

	/** JAXB view of the entries. */
	@XmlElement(name = "client")
	public ThinAgentClient[] getClients() {
		return toArray(new ThinAgentClient[size()]);
	}

	public void setClients(ThinAgentClient[] clients) {
		clear();
		for (ThinAgentClient c : clients)
			add(c);
	}

	/** Marks the clients that reported nothing since lastUpSync (or never) for a full sync. */
	public void checkFullsync(Timestamp lastUpSync) throws InterruptedException {
		this.getReadLock();
		try {
			for (ThinAgentClient c : this)
				c.fullSync = lastUpSync == null || c.lastContact == null || c.lastContact.before(lastUpSync);
		} finally {
			this.releaseReadLock();
		}
	}

	/** Refreshes the location names from the agent's locations. */
	public void updateLocations(String agentId) throws InterruptedException {
		this.getReadLock();
		try {
			for (ThinAgentClient c : this) {
				Contact loc = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(c.locationId);
				c.locationName = loc == null ? "" : loc.fqName();
			}
		} finally {
			this.releaseReadLock();
		}
	}

	/** Writes the list as <name>.xml into the agent's config folder. */
	public void save(String name, String agentId) throws Exception {
		File dir = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath());
		dir.mkdirs();
		this.getReadLock();
		try {
			JAXB.marshal(this, new File(dir, name + ".xml"));
		} finally {
			this.releaseReadLock();
		}
	}
}
