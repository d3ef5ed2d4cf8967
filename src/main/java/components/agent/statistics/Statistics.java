package components.agent.statistics;

import components.agent.interfaces.IStoreHandler;
import components.common.backend.login.UserLogin;
import components.common.mapper.StoreMapper;
import components.core.history.HistoryList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base of the history reports over one agent's store: the period is a month (year and month),
 * a year (month 0) or the span from start to end (year 0; either end may be open).
 */
public abstract class Statistics {
	protected final IStoreHandler store;

	protected Statistics(IStoreHandler store) {
		this.store = store;
	}

	/** True when the login may see this agent (a login without assigned agents sees all). */
	protected boolean maySee(UserLogin login) {
		return login == null || !login.hasAgents() || login.getAgentIds().contains(store.getStore().getAgentId());
	}

	/** First and last moment of a month (year, month) or, for month 0, of a year. */
	public static Date[] period(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month > 0 ? month - 1 : 0, 1);
		Date start = cal.getTime();
		cal.add(month > 0 ? Calendar.MONTH : Calendar.YEAR, 1);
		return new Date[] { start, new Date(cal.getTimeInMillis() - 1) };
	}

	/**
	 * Runs the named select with the period on dateColumn, the device, managed-only flag and the
	 * caller's filter, and maps each row onto a new row object.
	 */
	protected <T> HistoryList<T> query(Class<T> cls, String statement, String dateColumn, String deviceId, int year, int month, Date start,
			Date end, boolean onlyManaged, String filter, String order, int offset, int limit) throws Exception {
		HistoryList<T> res = new HistoryList<T>();
		if (year > 0) {
			Date[] period = period(year, month);
			start = period[0];
			end = period[1];
		}
		StringBuilder sql = new StringBuilder(store.getStore().getSQLStatement(statement)).append(" WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		if (start != null) {
			sql.append(" AND ").append(dateColumn).append(" >= ?");
			params.add(new Timestamp(start.getTime()));
		}
		if (end != null) {
			sql.append(" AND ").append(dateColumn).append(" <= ?");
			params.add(new Timestamp(end.getTime()));
		}
		if (deviceId != null && !deviceId.isEmpty()) {
			sql.append(" AND devices.deviceId = ?");
			params.add(deviceId);
		}
		if (onlyManaged)
			sql.append(" AND devices.managed = TRUE");
		if (filter != null && !filter.trim().isEmpty())
			sql.append(" AND (").append(filter).append(")");
		sql.append(" ORDER BY ").append(order == null || order.isEmpty() ? dateColumn + " DESC" : order);
		if (limit > 0 || offset > 0)
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		try (PreparedStatement ps = store.getStore().prepare(sql.toString())) {
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					T row = cls.getDeclaredConstructor().newInstance();
					StoreMapper.mapFromResultSet(rs, row);
					res.add(row);
				}
			}
		}
		return res;
	}
}
