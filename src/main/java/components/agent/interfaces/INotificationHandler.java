package components.agent.interfaces;

import components.core.device.list.OrderRunList;

/**
 * The notification side data of one agent (order runs).
 */
public interface INotificationHandler {
	OrderRunList getOrderRuns();
}
