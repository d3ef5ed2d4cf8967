package components.core.configuration;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The agent's backup settings, kept and synced as a whole.
 */
@XmlRootElement
public class BackupConfig extends AgentConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
}
