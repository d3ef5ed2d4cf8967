package components.agent.statistics;

import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IStoreHandler;
import components.common.backend.login.UserLogin;
import components.core.history.HistoryList;

import java.util.Date;

/**
 * Toner order history of one agent.
 */
public class TonerStatistics extends Statistics {

	public TonerStatistics(IStoreHandler store) {
		super(store);
	}

	/** The orders of the period (the caller's filter picks e.g. those of order runs). */
	public HistoryList<TonerOrderHistory> getOrderRuns(UserLogin login, int year, int month, Date start, Date end, boolean onlyManaged,
			String filter) throws Exception {
		if (!maySee(login))
			return new HistoryList<TonerOrderHistory>();
		return query(TonerOrderHistory.class, "orderHistory_Select", "tonerorders.tonerOrderDate", null, year, month, start, end, onlyManaged,
				filter, "", 0, 0);
	}

	/** The orders from start to end, of one device when deviceId is set, ordered and paged. */
	public HistoryList<TonerOrderHistory> getTonerOrderHistory(UserLogin login, String deviceId, String order, int offset, int limit,
			Date start, Date end, boolean onlyManaged, String filter) throws Exception {
		if (!maySee(login))
			return new HistoryList<TonerOrderHistory>();
		return query(TonerOrderHistory.class, "orderHistory_Select", "tonerorders.tonerOrderDate", deviceId, 0, 0, start, end, onlyManaged,
				filter, order, offset, limit);
	}
}
