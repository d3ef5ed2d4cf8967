/*
 * Persisted agent identity config holding the agent id. Its getter and setter synchronize on the
 * object, the same lock that AgentConfigBase's read and write hold.
 */
package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's identity settings.
 */
@XmlRootElement
public class AgentConfig extends AgentConfigBase {
	@ObjectPropertyChange
	private String agentId;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized String getAgentId() {
		return agentId;
	}

	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}
}
