/*
 * Serves ticket and event history for one agent through the Statistics base, which receives the
 * store handler. Both methods first check the login with maySee and, when that fails, return an
 * empty list instead of throwing.
 */
package components.agent.statistics;

import components.agent.history.EventHistory;
import components.agent.history.TicketHistory;
import components.agent.interfaces.IStoreHandler;
import components.common.backend.login.UserLogin;
import components.core.history.HistoryList;

import java.util.Date;

/**
 * Ticket and event history of one agent's devices.
 */
public class DeviceStatistics extends Statistics {

	public DeviceStatistics(IStoreHandler store) {
		super(store);
	}

	public HistoryList<TicketHistory> getTickets(UserLogin login, String deviceId, int year, int month, Date start, Date end,
			boolean onlyManaged, String filter) throws Exception {
		if (!maySee(login))
			return new HistoryList<TicketHistory>();
		// Only the row class, statement name and sort column differ from getEvents; the device,
		// period, managed and filter arguments pass straight through.
		return query(TicketHistory.class, "ticketHistory_Select", "tickets.ticketDate", deviceId, year, month, start, end, onlyManaged, filter,
				"", 0, 0);
	}

	public HistoryList<EventHistory> getEvents(UserLogin login, String deviceId, int year, int month, Date start, Date end,
			boolean onlyManaged, String filter) throws Exception {
		if (!maySee(login))
			return new HistoryList<EventHistory>();
		return query(EventHistory.class, "eventHistory_Select", "events.eventDate", deviceId, year, month, start, end, onlyManaged, filter, "",
				0, 0);
	}
}
