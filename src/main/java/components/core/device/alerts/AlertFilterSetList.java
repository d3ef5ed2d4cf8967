package components.core.device.alerts;

import components.agent.manager.AgentManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;

/** The alert filter sets of an agent by manufacturer. */
public class AlertFilterSetList extends ConcurrentHashMap<String, AlertFilterSet> {

	private static final long serialVersionUID = 1L;

	/** (Re)loads all sets from the agent's alert filter folder. */
	public void load(String agentId) {
		clear();
		File[] files = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertFilterPath())
				.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files == null)
			return;
		for (File f : files) {
			AlertFilterSet set = JAXB.unmarshal(f, AlertFilterSet.class);
			if (set != null && set.manufacturer != null)
				put(set.manufacturer, set);
		}
	}
}
