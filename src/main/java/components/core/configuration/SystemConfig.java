package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's system settings. Its folders lie in &lt;baseDataPath&gt;/&lt;agentId&gt;, which the
 * holder sets after loading (they differ between the agent and the server).
 */
@XmlRootElement
public class SystemConfig extends AgentConfigBase {
	private transient String baseDataPath = ".";
	private transient String agentId = "";
	@ObjectPropertyChange
	private int maxLoadingThreads = 4;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized void setBaseDataPath(String baseDataPath) {
		this.baseDataPath = baseDataPath;
	}

	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	private synchronized String getPath(String name) {
		return baseDataPath + "/" + agentId + "/" + name;
	}

	public String getConfigPath() {
		return getPath("config");
	}

	public String getTemplatePath() {
		return getPath("templates");
	}

	public String getCustomTplPath() {
		return getPath("customtpls");
	}

	public String getAlertSetsPath() {
		return getPath("alertsets");
	}

	public String getAlertFilterPath() {
		return getPath("alertfilters");
	}

	public String getDeviceDefinitionPath() {
		return getPath("devicedefs");
	}

	public String getNotificationPath() {
		return getPath("notifications");
	}

	public String getTicketPath() {
		return getPath("tickets");
	}

	/** Threads that load device data in parallel; at least 1. */
	public synchronized int getMaxLoadingThreads() {
		return Math.max(1, maxLoadingThreads);
	}
}
