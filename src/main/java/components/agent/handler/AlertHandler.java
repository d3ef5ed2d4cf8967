/*
 * Holds an agent's alert handling sets and alert filter sets. Both are filled once in the
 * constructor from the agent id and then handed out as the same list objects.
 */
package components.agent.handler;

import components.agent.interfaces.IAlertHandler;
import components.core.device.alerts.AlertFilterSetList;
import components.core.device.alerts.AlertHandlingSetList;

/**
 * The alert handling and filter sets of one agent, loaded from the agent's alert folders.
 */
public class AlertHandler implements IAlertHandler {
	private final AlertHandlingSetList alertHandlingSets = new AlertHandlingSetList();
	private final AlertFilterSetList alertFilterSets = new AlertFilterSetList();

	/**
	 * A load failure propagates out of the constructor, so no handler is created.
	 */
	public AlertHandler(String agentId) throws Exception {
		alertHandlingSets.load(agentId);
		alertFilterSets.load(agentId);
	}

	@Override
	public AlertHandlingSetList getAlertHandlingSets() {
		return alertHandlingSets;
	}

	@Override
	public AlertFilterSetList getAlertFilterSets() {
		return alertFilterSets;
	}
}
