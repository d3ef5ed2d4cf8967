package components.base.services;

/** A download an agent is told about for one of its services (e.g. a connector installer). */
public class AgentServiceLink {

	public String agentId;
	public int serviceType;
	public String installerGuid;
	public String installerUrl;
	public String installerTitle;

	public AgentServiceLink() {
	}

	public AgentServiceLink(String agentId, int serviceType) {
		this.agentId = agentId;
		this.serviceType = serviceType;
	}

	public void setInstallerGuid(String installerGuid) {
		this.installerGuid = installerGuid;
	}

	public void setInstallerUrl(String installerUrl) {
		this.installerUrl = installerUrl;
	}

	public void setInstallerTitle(String installerTitle) {
		this.installerTitle = installerTitle;
	}
}
