/*
 * Serves an agent's toner order, ticket and event histories as paged JSON through AgentJSON's
 * handle hook. All three read from the agent's store handler, and the finally block releases it
 * after every call, whatever the path or outcome.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.statistics.DeviceStatistics;
import components.agent.statistics.Statistics;
import components.agent.statistics.TonerStatistics;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

import java.util.Date;

/**
 * History reports of an agent: /orders, /tickets and /events, for a month (year, month), a
 * year (month 0) or from startDate to endDate, optionally of one device (deviceId).
 */
public class StatisticsJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public StatisticsJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) throws Exception {
		// A missing year or month becomes 0. For /orders, year 0 means the startDate and endDate
		// range is used instead.
		int year = params.hasParameter("year") ? params.getParameterAsInt("year") : 0;
		int month = params.hasParameter("month") ? params.getParameterAsInt("month") : 0;
		Date start = params.getParameterAsDate("startDate");
		Date end = params.getParameterAsDate("endDate");
		String deviceId = params.getParameter("deviceId");
		boolean onlyManaged = "true".equals(params.getParameter("onlyManaged"));
		IStoreHandler store = agent.getStoreHandler();
		try {
			switch (path) {
			case "/orders":
				// With year above 0 the period comes from Statistics.period; otherwise the given
				// dates are passed on as they are, and either may be null.
				Date[] period = year > 0 ? Statistics.period(year, month) : new Date[] { start, end };
				// The request's sort reaches the query as an SQL order list built by order, which
				// keeps only plain field names.
				page(result, params, new TonerStatistics(store).getTonerOrderHistory(login, deviceId, order(params), 0, 0,
						period[0], period[1], onlyManaged, ""));
				return true;
			case "/tickets":
				page(result, params, new DeviceStatistics(store).getTickets(login, deviceId, year, month, start, end, onlyManaged, ""));
				return true;
			case "/events":
				page(result, params, new DeviceStatistics(store).getEvents(login, deviceId, year, month, start, end, onlyManaged, ""));
				return true;
			default:
				return false;
			}
		} finally {
			// The store is closed here unless the agent manager keeps stores open; in that case
			// the next request reopens it on demand.
			agent.clearStoreHandler();
		}
	}
}
