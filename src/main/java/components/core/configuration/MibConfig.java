package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's MIB settings, kept and synced as a whole.
 */
@XmlRootElement
public class MibConfig extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
