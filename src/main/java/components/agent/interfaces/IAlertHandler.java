package components.agent.interfaces;

import components.core.device.alerts.AlertFilterSetList;
import components.core.device.alerts.AlertHandlingSetList;

/**
 * The alert handling and alert filter sets of one agent.
 */
public interface IAlertHandler {
	AlertHandlingSetList getAlertHandlingSets();

	AlertFilterSetList getAlertFilterSets();
}
