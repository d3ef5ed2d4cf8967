package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's notification settings, kept and synced as a whole.
 */
@XmlRootElement
public class NotificationConfig extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
