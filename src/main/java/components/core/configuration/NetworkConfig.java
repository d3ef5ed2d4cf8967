package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's network identity (the name it reports, the MAC address of its machine) and how its
 * scans assign devices to groups.
 */
@XmlRootElement
public class NetworkConfig extends AgentConfigBase {
	@ObjectPropertyChange
	private String agentName = "";
	private String macAddress = "";
	/** Devices a scan finds are put into the group matching their address. */
	@ObjectPropertyChange
	private boolean assignNewToGroup = true;
	/** How a scan treats devices already in a group (0: leave them). */
	@ObjectPropertyChange
	private int scanGroupHandling;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized String getAgentName() {
		return agentName;
	}

	public synchronized String getMacAddress() {
		return macAddress;
	}

	public synchronized boolean isAssignNewToGroup() {
		return assignNewToGroup;
	}

	public synchronized int getScanGroupHandling() {
		return scanGroupHandling;
	}
}
