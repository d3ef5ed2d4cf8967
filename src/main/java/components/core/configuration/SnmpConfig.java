package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's SNMP settings.
 */
@XmlRootElement
public class SnmpConfig extends AgentConfigBase {
	/** Read the page counters from the total OIDs rather than summing the single ones. */
	@ObjectPropertyChange
	private boolean useTotalOIDs;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized boolean isUseTotalOIDs() {
		return useTotalOIDs;
	}

	public synchronized void setUseTotalOIDs(boolean useTotalOIDs) {
		this.useTotalOIDs = useTotalOIDs;
	}
}
