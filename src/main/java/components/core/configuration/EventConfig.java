package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's event settings, kept and synced as a whole.
 */
@XmlRootElement
public class EventConfig extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
