package components.core.netscan;

import components.core.configuration.NetworkConfig;

/** What a scan does with found devices, taken from the agent's network config. */
public class ScanSettings {

	public boolean	assignNewToGroup;
	public int		scanGroupHandling;

	public ScanSettings(NetworkConfig config) {
		this.assignNewToGroup = config.isAssignNewToGroup();
		this.scanGroupHandling = config.getScanGroupHandling();
	}
}
