package components.agent.handler;

import components.agent.interfaces.INotificationHandler;
import components.agent.interfaces.IStoreHandler;
import components.core.device.list.OrderRunList;

/**
 * The order runs of one agent (the runs its supply notifications were sent in).
 */
public class NotificationHandler implements INotificationHandler {
	private final OrderRunList orderRuns = new OrderRunList();

	/** Loads the stored order runs. */
	public void load(IStoreHandler store) throws Exception {
		orderRuns.clear();
		store.fillOrderRuns(orderRuns, "", "orderRunDate", 0, 0);
	}

	@Override
	public OrderRunList getOrderRuns() {
		return orderRuns;
	}
}
