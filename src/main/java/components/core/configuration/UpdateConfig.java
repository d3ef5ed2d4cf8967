package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's update settings, kept and synced as a whole.
 */
@XmlRootElement
public class UpdateConfig extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
