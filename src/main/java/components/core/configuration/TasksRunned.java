package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * When the agent's tasks last ran, kept and synced as a whole.
 */
@XmlRootElement
public class TasksRunned extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
