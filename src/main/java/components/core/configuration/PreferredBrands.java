package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's preferred supply brands, kept and synced as a whole.
 */
@XmlRootElement
public class PreferredBrands extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
