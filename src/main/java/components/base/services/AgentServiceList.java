package components.base.services;

import components.base.mapper.XMLMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The booked services of all agents; stored as XML: &lt;agentServiceList&gt; with one
 * &lt;agentService&gt; element per entry (the same form the update server answers with).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class AgentServiceList extends ArrayList<AgentService> {

	private static final long serialVersionUID = 1L;

	/** The entries as JAXB sees them (this list itself). */
	@XmlElement(name = "agentService")
	public List<AgentService> getServices() {
		return this;
	}

	public static AgentServiceList loadServiceList(String fileName) throws Exception {
		if (!new File(fileName).isFile())
			return new AgentServiceList();
		try (InputStream in = new FileInputStream(fileName)) {
			return XMLMapper.fromXMLStream(in, AgentServiceList.class);
		}
	}

	public void saveServiceList(String fileName) throws Exception {
		try (OutputStream out = new FileOutputStream(fileName)) {
			XMLMapper.toXMLStream(this, out);
		}
	}

	public AgentService getAgentService(String agentId, int serviceType) {
		for (AgentService s : this)
			if (s.getServiceType() == serviceType && agentId != null && agentId.equals(s.getAgentId()))
				return s;
		return null;
	}

	public AgentServiceList getByService(int serviceType) {
		AgentServiceList res = new AgentServiceList();
		for (AgentService s : this)
			if (s.getServiceType() == serviceType)
				res.add(s);
		return res;
	}

	/** Bookings of the server that cover all agents (no agentId). */
	public AgentServiceList getServerFullServices() {
		AgentServiceList res = new AgentServiceList();
		for (AgentService s : this)
			if (s.getAgentId() == null || s.getAgentId().isEmpty())
				res.add(s);
		return res;
	}

	public boolean isServiceEnabled(String agentId, int serviceType) {
		AgentService s = getAgentService(agentId, serviceType);
		return s != null && s.isServiceEnabled();
	}

	/** The agent has the service booked and running (see AgentService.isServiceNeeded). */
	public boolean isServiceNeeded(String agentId, int serviceType) {
		AgentService s = getAgentService(agentId, serviceType);
		return s != null && s.isServiceNeeded();
	}

	/** Any agent has the service booked and running. */
	public boolean isServiceNeeded(int serviceType) {
		for (AgentService s : this)
			if (s.getServiceType() == serviceType && s.isServiceNeeded())
				return true;
		return false;
	}
}
