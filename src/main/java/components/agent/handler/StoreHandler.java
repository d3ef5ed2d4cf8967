/*
 * Reads and writes one agent's devices, toners, levels, orders, counters, alerts, contacts, logins
 * and other records in its AgentStore through JDBC. Reads map each result row onto a new object
 * with StoreMapper; writes build SQL from the table's column list and fill each column from an
 * explicit extra value or from the object's public field of the same name, compared
 * case-insensitively. Column lists and field maps are cached in static maps shared by all
 * instances. Writes made outside a forced update first compare the object with its stored row and
 * record the differing properties in objectchanges. The static methods copy, clear and back up
 * whole agent databases.
 */
package components.agent.handler;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.cipher.Utils;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.StoreIdManager;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.Clearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceContract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.TCounterName;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterNameList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEvent;
import components.core.events.DeviceEventList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Reads and writes one agent's objects in its AgentStore. Rows are mapped to objects with
 * StoreMapper (columns carry the field names); writes use prepared statements built from the
 * table's columns and the object's public fields of the same name.
 */
public class StoreHandler implements IStoreHandler {
	/** All tables of the agent schema, in copy order. */
	static final String[] tables = { "version", "devices", "toners", "tonerlevels", "tonerorders", "tonerchanges", "tonerchangerequests",
			"counters", "tcounters", "tcounternames", "alerts", "devicegroups", "parts", "orderruns", "tickets", "events", "clearings",
			"contracts", "contacts", "logins", "recipientgroups", "recipientgroupmembers", "objectchanges" };

	/**
	 * Column names per table name, filled on first use by columns() and never refreshed, so every
	 * store in the process shares the first store's column list for that table.
	 */
	private static final Map<String, List<String>> columnCache = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Public instance fields per class, keyed by lower-case field name, so that a column name can
	 * find its field whatever its case.
	 */
	private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/**
	 * Used for both encrypting and decrypting login passwords, so fillLogins can only read back
	 * passwords that persistLogins wrote with this same key.
	 */
	private static final String loginCryptKey = "PASSWORD_CRYPT_KEY_PLACEHOLDER";

	/**
	 * Written into the agentid column of every device row and used as the default contract id.
	 */
	private final String agentId;
	private final AgentStore store;

	/**
	 * Instances come only from getNewInstance, which opens the store's database before the handler
	 * exists.
	 */
	private StoreHandler(String agentId, AgentStore store) {
		this.agentId = agentId;
		this.store = store;
	}

	/** A handler on the agent's own database (config from the agent's config handler). */
	public static StoreHandler getNewInstance(String agentId, StoreIdManager idManager) throws Exception {
		// Reads the agent's database configuration from its config handler, so the agent must
		// already be known to AgentManager.
		return getNewInstance(agentId, idManager, AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig());
	}

	/**
	 * The id manager is optional; the store is opened here, and close() is what closes it again.
	 */
	public static StoreHandler getNewInstance(String agentId, StoreIdManager idManager, DatabaseConfig config) throws Exception {
		AgentStore store = new AgentStore(config.getStoreConfig(), agentId);
		if (idManager != null)
			store.setIdManager(idManager);
		store.openDatabase(LogManager.logger.getLog());
		return new StoreHandler(agentId, store);
	}

	/** Copies all agent tables from source to target; with clearTarget the target rows go first. */
	public static void copyStore(AgentStore source, AgentStore target, boolean clearTarget, Logger log) throws Exception {
		// The whole copy runs as one transaction on the target, so a failure in any table leaves
		// the target as it was.
		target.getDataStore().connection.setAutoCommit(false);
		try {
			for (String table : tables) {
				// When the target is not cleared, its version row stays and the source version is
				// not copied, since inserting it would add a second row.
				if (table.equals("version") && !clearTarget)
					continue; // the target keeps its one version row (clearStore leaves it)
				if (log != null)
					log.info("Copying Agent Datatable: " + table);
				if (clearTarget)
					target.execStatement("DELETE FROM " + table);
				// Columns come from the target's table, so source columns the target lacks are
				// dropped, and each target column must exist in the source result or getObject
				// fails and the copy rolls back.
				List<String> cols = columns(target, table);
				// For a table with three columns this gives "INSERT INTO t (a, b, c) VALUES (?, ?,
				// ?)".
				String sql = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
				try (Statement s = source.getStatement(false); ResultSet rs = s.executeQuery("SELECT * FROM " + table);
						PreparedStatement ps = target.prepare(sql)) {
					while (rs.next()) {
						for (int i = 0; i < cols.size(); i++)
							ps.setObject(i + 1, rs.getObject(cols.get(i)));
						ps.executeUpdate();
					}
				}
			}
			// Reached only after every table in the list has been copied.
			target.getDataStore().connection.commit();
		} catch (Exception e) {
			// Undoes every delete and insert done so far, then passes the original exception on.
			target.getDataStore().connection.rollback();
			throw e;
		} finally {
			// Runs on both success and failure, so later callers get the connection back in
			// auto-commit mode.
			target.getDataStore().connection.setAutoCommit(true);
		}
	}

	/** Deletes the rows of all agent tables (not the version), before a whole database is taken over. */
	public static void clearStore(AgentStore store, Logger log) throws Exception {
		// Tables are cleared one statement at a time with no transaction, so a failure partway
		// leaves the earlier tables empty.
		for (String table : tables) {
			if (!table.equals("version"))
				store.execStatement("DELETE FROM " + table);
		}
		if (log != null)
			log.info("Agent: " + store.getAgentId() + " Agent Database cleared.");
	}

	/** Keeps a copy of the toner orders, whose states are managed on the server, while the database is replaced. */
	public static void backupOrderTable(AgentStore store, Logger log) throws Exception {
		// The drop runs first, then the create from the store's named SQL statement; call
		// restoreOrderStates after the database is replaced and dropBackupOrderTable at the end.
		store.execStatement(store.getSQLStatement("orderBackup_Drop"));
		store.execStatement(store.getSQLStatement("orderBackup_Create"));
		if (log != null)
			log.fine("Agent: " + store.getAgentId() + " toner orders saved.");
	}

	/** Gives the orders back the server side states that are newer than the agent's. */
	public static void restoreOrderStates(AgentStore store, Logger log) throws Exception {
		// Works on the table made by backupOrderTable, so that must have run before.
		store.execStatement(store.getSQLStatement("orderStates_Restore"));
		if (log != null)
			log.fine("Agent: " + store.getAgentId() + " toner order states restored.");
	}

	/**
	 * The same drop statement that backupOrderTable runs before creating the backup.
	 */
	public static void dropBackupOrderTable(AgentStore store, Logger log) throws Exception {
		store.execStatement(store.getSQLStatement("orderBackup_Drop"));
	}

	// ---- helpers

	private static String marks(int n) {
		// Builds n comma-separated placeholders: n = 3 gives "?, ?, ?", and n = 0 gives an empty
		// string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ", ?");
		return sb.toString();
	}

	/**
	 * Returns the cached list if there is one, otherwise asks the database for the table's result
	 * metadata.
	 */
	private static List<String> columns(AgentStore store, String table) throws SQLException {
		List<String> cols = columnCache.get(table);
		if (cols == null) {
			cols = new ArrayList<String>();
			// The condition 1 = 0 selects no rows, so only the metadata with the column names is
			// fetched.
			try (Statement s = store.getStatement(false); ResultSet rs = s.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
					cols.add(md.getColumnName(i));
			}
			// Two threads may both read the metadata on a first miss, but both store equal lists.
			columnCache.put(table, cols);
		}
		return cols;
	}

	/**
	 * Built once per class with computeIfAbsent and reused by values() and value().
	 */
	private static Map<String, Field> fieldsOf(Class<?> cls) {
		return fieldCache.computeIfAbsent(cls, c -> {
			Map<String, Field> m = new HashMap<String, Field>();
			// getFields returns public fields, inherited ones included; static fields are skipped
			// because they are not per-object column values.
			for (Field f : c.getFields())
				if (!Modifier.isStatic(f.getModifiers()))
					m.put(f.getName().toLowerCase(), f);
			return m;
		});
	}

	/** The public fields of obj as column values (lower case names). */
	private static Map<String, Object> values(Object obj) throws IllegalAccessException {
		// Used by deviceExtra to turn the print device and contract fields into extra values for
		// the devices row.
		Map<String, Object> m = new HashMap<String, Object>();
		for (Map.Entry<String, Field> e : fieldsOf(obj.getClass()).entrySet())
			m.put(e.getKey(), e.getValue().get(obj));
		return m;
	}

	/**
	 * Converts a field value to something setObject can bind. A Date becomes a Timestamp with the
	 * same milliseconds, and an enum becomes its ordinal, so the second constant is stored as 1.
	 * Any other type, such as a list, is written as NULL.
	 */
	private static Object sqlValue(Object v) {
		if (v instanceof Timestamp || v == null)
			return v;
		if (v instanceof Date)
			return new Timestamp(((Date) v).getTime());
		if (v instanceof String || v instanceof Number || v instanceof Boolean)
			return v;
		if (v instanceof Enum)
			return ((Enum<?>) v).ordinal();
		return null;
	}

	/**
	 * Resolves one column's value. An extra entry under the lower-case column name always wins;
	 * otherwise the object's field of that name is used, and a column with neither becomes NULL.
	 */
	private Object value(Object obj, Map<String, Object> extra, String col) throws IllegalAccessException {
		String key = col.toLowerCase();
		// containsKey is used rather than get, so an extra entry that is null still overrides the
		// object's field.
		if (extra != null && extra.containsKey(key))
			return sqlValue(extra.get(key));
		// obj is null when a row is written only from extras, as for tcounters and
		// recipientgroupmembers.
		Field f = obj == null ? null : fieldsOf(obj.getClass()).get(key);
		// A recordTimestamp column with no matching field on the object gets the current time, so
		// these rows carry the moment they were written.
		if (f == null && obj != null && key.equals("recordtimestamp"))
			return new Timestamp(new Date().getTime()); // alerts, counters, levels: stamped when written, for the sync filter
		return f == null ? null : sqlValue(f.get(obj));
	}

	/** Updates the row with the key columns' values; inserts it when there is none. */
	private void upsert(String table, Object obj, Map<String, Object> extra, String... keys) throws Exception {
		// Splits the columns into the SET part, which is every column except the keys and
		// tonerLevelId, and the WHERE part, which is the keys.
		List<String> cols = columns(store, table);
		List<String> set = new ArrayList<String>();
		for (String c : cols) {
			boolean isKey = false;
			for (String k : keys)
				isKey |= k.equalsIgnoreCase(c);
			// tonerLevelId is left out of both upsert and insert, so this code never writes it.
			if (!isKey && !c.equalsIgnoreCase("tonerLevelId"))
				set.add(c);
		}
		// For toners with keys deviceId and tonerId this builds "UPDATE toners SET col1 = ?, ...
		// WHERE deviceId = ? AND tonerId = ?".
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
		for (int i = 0; i < set.size(); i++)
			sql.append(i == 0 ? "" : ", ").append(set.get(i)).append(" = ?");
		sql.append(" WHERE ");
		for (int i = 0; i < keys.length; i++)
			sql.append(i == 0 ? "" : " AND ").append(keys[i]).append(" = ?");
		int n;
		try (PreparedStatement ps = store.prepare(sql.toString())) {
			// Parameters follow the SQL: the SET columns first, then the key values in the order
			// of keys.
			int p = 1;
			for (String c : set)
				ps.setObject(p++, value(obj, extra, c));
			for (String k : keys)
				ps.setObject(p++, value(obj, extra, k));
			n = ps.executeUpdate();
		}
		// No row matched the keys, so the object is inserted with every column; if several rows
		// match, all of them are updated.
		if (n == 0)
			insert(table, obj, extra);
	}

	/**
	 * Writes every table column except tonerLevelId, each valued by value(), so columns with no
	 * field and no extra go in as NULL.
	 */
	private void insert(String table, Object obj, Map<String, Object> extra) throws Exception {
		List<String> cols = new ArrayList<String>(columns(store, table));
		// The list is copied before removing from it, because the cached list from columns() is
		// shared.
		cols.removeIf(c -> c.equalsIgnoreCase("tonerLevelId"));
		String sql = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
		try (PreparedStatement ps = store.prepare(sql)) {
			for (int i = 0; i < cols.size(); i++)
				ps.setObject(i + 1, value(obj, extra, cols.get(i)));
			ps.executeUpdate();
		}
	}

	/**
	 * Only the condition's values are bound; the table name and condition text go into the SQL as
	 * given.
	 */
	private int delete(String table, String cond, Object... params) throws SQLException {
		try (PreparedStatement ps = store.prepare("DELETE FROM " + table + " WHERE " + cond)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/**
	 * Turns key and value pairs into a map with lower-case keys, for example extra("deviceId",
	 * "D1") gives {deviceid=D1}. A trailing key without a value is ignored.
	 */
	private static Map<String, Object> extra(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(((String) kv[i]).toLowerCase(), kv[i + 1]);
		return m;
	}

	/** Builds the select with the fixed condition (parameters), the caller's filter, order and paging. */
	private PreparedStatement select(String select, String cond, Object[] params, String filter, String order, int offset, int limit)
			throws SQLException {
		// Example: cond "deviceId = ?", filter "alertHandled = FALSE", order "alertIndex" gives
		// "SELECT * FROM alerts WHERE (deviceId = ?) AND (alertHandled = FALSE) ORDER BY
		// alertIndex".
		StringBuilder sql = new StringBuilder(select);
		boolean hasCond = cond != null && !cond.isEmpty();
		boolean hasFilter = filter != null && !filter.trim().isEmpty();
		// Both parts are wrapped in parentheses so that an OR inside the caller's filter cannot
		// widen the fixed condition.
		if (hasCond || hasFilter)
			sql.append(" WHERE ").append(hasCond ? "(" + cond + ")" : "").append(hasCond && hasFilter ? " AND " : "")
					.append(hasFilter ? "(" + filter + ")" : "");
		if (order != null && !order.trim().isEmpty())
			sql.append(" ORDER BY ").append(order);
		// With limit 1 and offset 0 this appends " LIMIT 1 OFFSET 0"; when both are 0, no paging
		// is added.
		if (limit > 0 || offset > 0)
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		// Only cond's parameters are bound, so the filter and order strings must not contain
		// placeholders.
		PreparedStatement ps = store.prepare(sql.toString());
		for (int i = 0; params != null && i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	<T> List<T> query(Class<T> cls, String select, String cond, Object[] params, String filter, String order, int offset, int limit)
			throws Exception {
		// Each row becomes a new instance made by the class's no-argument constructor, which must
		// exist and be accessible or the query throws.
		List<T> res = new ArrayList<T>();
		try (PreparedStatement ps = select(select, cond, params, filter, order, offset, limit); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				T o = cls.getDeclaredConstructor().newInstance();
				StoreMapper.mapFromResultSet(rs, o);
				res.add(o);
			}
		}
		return res;
	}

	/**
	 * Shortcut for query() on "SELECT * FROM table".
	 */
	private <T> List<T> table(Class<T> cls, String table, String cond, Object[] params, String filter, String order, int offset, int limit)
			throws Exception {
		return query(cls, "SELECT * FROM " + table, cond, params, filter, order, offset, limit);
	}

	/** Orders with their device's contract type, which the callers' filters test. */
	private static final String ordersSelect = "SELECT * FROM (SELECT o.*, COALESCE(d.contractType, 0) AS contractType FROM tonerorders o"
			+ " LEFT JOIN devices d ON d.deviceId = o.deviceId) t";

	/**
	 * Packs varargs into the Object[] that select() binds, for example p(deviceId, tonerId).
	 */
	private static Object[] p(Object... params) {
		return params;
	}

	/**
	 * Notes the changed properties of an object edited on the server, so the next downstream sync
	 * tells the agent. During an upstream sync (store.changelist set) they are only collected.
	 */
	private void recordChanges(String type, String id, Object stored, Object changed) throws Exception {
		// Nothing is recorded during a forced update or for an object that has no stored row yet,
		// so new objects create no change entries.
		if (store.forceUpdate || stored == null)
			return;
		ObjectChangesList changes = ObjectChangesList.buildChangesList(null, type, id, stored, changed, "server");
		if (changes == null)
			return;
		for (ObjectChange c : changes) {
			// While store.changelist is set, the changes are only gathered there and not written
			// to objectchanges.
			if (store.changelist != null) {
				store.changelist.add(c);
				continue;
			}
			// Missing ids and timestamps are filled in so that each written change row has both.
			if (c.changeId == null || c.changeId.isEmpty())
				c.changeId = UUID.randomUUID().toString();
			if (c.recordTimestamp == null)
				c.recordTimestamp = new Timestamp(new Date().getTime());
			// The property column is filled from propertyName, which fillObjectChanges reads back
			// into propertyName.
			insert("objectchanges", c, extra("property", c.propertyName));
		}
	}

	/**
	 * Returns the first result or null, for lookups by id.
	 */
	private <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	// ---- IStoreHandler

	@Override
	public AgentStore getStore() {
		// Gives callers direct access to the store this handler opened.
		return store;
	}

	@Override
	public void close() throws Exception {
		// Closes the database that getNewInstance opened; the handler is not usable after this.
		store.closeDatabase();
	}

	@Override
	public Statement getStatement(boolean writeable) throws SQLException {
		// Passes straight through to the store for callers that run their own SQL.
		return store.getStatement(writeable);
	}

	@Override
	public ResultSet getResultSet(String sql, boolean writeable) throws SQLException {
		// Passes straight through to the store; the caller must close the result set it gets.
		return store.getResultSet(sql, writeable);
	}

	@Override
	public void fillObjectChanges(ObjectChangesList list, String filter, String order, int offset, int limit) throws Exception {
		// Overload for callers with a free filter and paging but no bound condition.
		fillObjectChanges(list, null, null, filter, order, offset, limit);
	}

	@Override
	public void fillObjectChanges(ObjectChangesList list, String cond, Object[] params, String order) throws Exception {
		// Overload for callers with a bound condition and order, with no filter and no paging.
		fillObjectChanges(list, cond, params, "", order, 0, 0);
	}

	/**
	 * Shared by both overloads; it appends the rows to the given list without clearing it first.
	 */
	private void fillObjectChanges(ObjectChangesList list, String cond, Object[] params, String filter, String order, int offset, int limit)
			throws Exception {
		try (PreparedStatement ps = select("SELECT * FROM objectchanges", cond, params, filter, order, offset, limit);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ObjectChange c = new ObjectChange();
				StoreMapper.mapFromResultSet(rs, c);
				// The property column has no matching field for StoreMapper, so it is read into
				// propertyName by hand.
				c.propertyName = rs.getString("property");
				list.add(c);
			}
		}
	}

	@Override
	public void fillAlerts(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception {
		List<DeviceAlert> alerts = getAlerts(device, filter, order, offset, limit);
		// The device's alert list is replaced, not added to, and each alert is linked back to its
		// print device; a device without a print device fails here.
		device.printDevice.alerts.clear();
		for (DeviceAlert a : alerts) {
			a.parent = device.printDevice;
			device.printDevice.alerts.add(a);
		}
	}

	@Override
	public void fillPrintCounters(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception {
		List<PrintCounter> counters = getPrintCounters(device, filter, order, offset, limit);
		// Replaces the device's counter list and links each counter to its print device, in the
		// same way fillAlerts does.
		device.printDevice.counters.clear();
		for (PrintCounter c : counters) {
			c.parent = device.printDevice;
			device.printDevice.counters.add(c);
		}
	}

	@Override
	public void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception {
		// Replaces the toner's level list; the device argument is not used, as the toner's own
		// deviceId selects the rows.
		toner.tonerLevels.clear();
		toner.tonerLevels.addAll(getTonerLevels(toner, filter, order, offset, limit));
	}

	@Override
	public void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception {
		toner.tonerOrders.clear();
		// Reads plain tonerorders rows without the contractType column that getTonerOrders adds.
		toner.tonerOrders.addAll(table(TonerOrder.class, "tonerorders", "deviceId = ? AND tonerId = ?", p(device.deviceId, toner.tonerId), filter,
				order, offset, limit));
	}

	@Override
	public void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception {
		toner.tonerChanges.clear();
		// Replaces the toner's change list with rows matched on both deviceId and tonerId.
		toner.tonerChanges.addAll(table(TonerChange.class, "tonerchanges", "deviceId = ? AND tonerId = ?", p(device.deviceId, toner.tonerId), filter,
				order, offset, limit));
	}

	@Override
	public void fillTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception {
		toner.tonerChangeRequests.clear();
		// Change requests are stored in their own table but read into the same TonerChange class.
		toner.tonerChangeRequests.addAll(table(TonerChange.class, "tonerchangerequests", "deviceId = ? AND tonerId = ?",
				p(device.deviceId, toner.tonerId), filter, order, offset, limit));
	}

	@Override
	public void fillOrderRuns(OrderRunList list, String filter, String order, int offset, int limit) throws Exception {
		// Appends to the list without clearing it; NotificationHandler.load clears the list before
		// calling this.
		list.addAll(table(OrderRun.class, "orderruns", null, null, filter, order, offset, limit));
	}

	@Override
	public List<DeviceAlert> getAlerts(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception {
		// Returns all alerts of the device that pass the filter, handled ones included unless the
		// filter excludes them.
		return table(DeviceAlert.class, "alerts", "deviceId = ?", p(device.deviceId), filter, order, offset, limit);
	}

	@Override
	public List<PrintCounter> getPrintCounters(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception {
		// Counters of one device; the overload below reads counters of every device.
		return table(PrintCounter.class, "counters", "deviceId = ?", p(device.deviceId), filter, order, offset, limit);
	}

	@Override
	public List<PrintCounter> getPrintCounters(String filter, String order, int offset, int limit) throws Exception {
		return table(PrintCounter.class, "counters", null, null, filter, order, offset, limit);
	}

	@Override
	public List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int offset, int limit) throws Exception {
		// The toner's own deviceId and tonerId select its levels.
		return table(TonerLevel.class, "tonerlevels", "deviceId = ? AND tonerId = ?", p(toner.deviceId, toner.tonerId), filter, order, offset, limit);
	}

	@Override
	public List<TonerLevel> getTonerLevels(String filter, String order, int offset, int limit) throws Exception {
		// Levels of every toner of every device, narrowed only by the caller's filter.
		return table(TonerLevel.class, "tonerlevels", null, null, filter, order, offset, limit);
	}

	@Override
	public List<Toner> getToners(String filter, String order, int offset, int limit) throws Exception {
		// Toners are read without their levels, orders or changes; callers fill those separately.
		return table(Toner.class, "toners", null, null, filter, order, offset, limit);
	}

	@Override
	public TonerChangeList getTonerChanges(String filter, String order, int offset, int limit) throws Exception {
		TonerChangeList res = new TonerChangeList();
		// Wraps the plain list in the TonerChangeList type that callers expect.
		res.addAll(table(TonerChange.class, "tonerchanges", null, null, filter, order, offset, limit));
		return res;
	}

	@Override
	public TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception {
		TonerOrderList res = new TonerOrderList();
		// ordersSelect wraps the join as table t, so the condition "deviceId = ?", the caller's
		// filter and the order all apply to the joined columns, contractType included.
		res.addAll(query(TonerOrder.class, ordersSelect, "deviceId = ?", p(device.deviceId), filter, order, offset, limit));
		return res;
	}

	@Override
	public TonerOrderList getTonerOrders(String filter, String order, int offset, int limit) throws Exception {
		TonerOrderList res = new TonerOrderList();
		// The same joined select as the device overload, without the device condition.
		res.addAll(query(TonerOrder.class, ordersSelect, null, null, filter, order, offset, limit));
		return res;
	}

	@Override
	public TonerOrder getTonerOrder(String orderId) throws Exception {
		// Looks up by order id alone, with no device condition; returns null when there is no such
		// order.
		return first(table(TonerOrder.class, "tonerorders", "tonerOrderId = ?", p(orderId), "", "", 0, 0));
	}

	@Override
	public TicketList getTickets(String filter, String order, int offset, int limit) throws Exception {
		TicketList res = new TicketList();
		// Tickets of every device, narrowed only by the caller's filter.
		res.addAll(table(Ticket.class, "tickets", null, null, filter, order, offset, limit));
		return res;
	}

	@Override
	public Ticket getTicket(String ticketId) throws Exception {
		// Returns null when no ticket has this id; persistTicket relies on that.
		return first(table(Ticket.class, "tickets", "ticketId = ?", p(ticketId), "", "", 0, 0));
	}

	@Override
	public DeviceEventList getEvents(String filter, String order, int offset, int limit) throws Exception {
		DeviceEventList res = new DeviceEventList();
		// Events are read through the same select as the other tables and wrapped in a
		// DeviceEventList.
		res.addAll(table(DeviceEvent.class, "events", null, null, filter, order, offset, limit));
		return res;
	}

	// ---- loading of the handlers' data

	/** Loads all devices with their printer data, toners with their newest level, newest counter reading and open alerts. */
	@Override
	public void fillDevices(DeviceList list) throws Exception {
		// All devices are read and their result set closed before the per-device queries below
		// start, so only one result set is open at a time.
		try (PreparedStatement ps = select("SELECT * FROM devices", null, null, "", "deviceId", 0, 0); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				NetworkDevice d = new NetworkDevice(agentId);
				StoreMapper.mapFromResultSet(rs, d);
				// The same row is mapped three times, onto the device, its print device and the
				// print device's contract, because persistDevice writes all three into one devices
				// row.
				if (rs.getBoolean("printer")) {
					d.printDevice = new PrintDevice(d);
					StoreMapper.mapFromResultSet(rs, d.printDevice);
					StoreMapper.mapFromResultSet(rs, d.printDevice.contract);
				}
				list.add(d);
			}
		}
		// Only printers get toners, counters and alerts; other devices keep a null printDevice.
		for (NetworkDevice d : list) {
			if (d.printDevice == null)
				continue;
			try (PreparedStatement ps = select("SELECT * FROM toners", "deviceId = ?", p(d.deviceId), "", "tonerIndex", 0, 0);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Toner toner = new Toner(d.printDevice, agentId);
					StoreMapper.mapFromResultSet(rs, toner);
					d.printDevice.toners.add(toner);
					// Ordering by date descending with limit 1 leaves each toner holding only its
					// newest level.
					fillTonerLevels(d, toner, "", "tonerLevelDate DESC", 0, 1);
				}
			}
			// In the same way, only the newest counter reading is kept for the device.
			fillPrintCounters(d, "", "counterDate DESC", 0, 1);
			// Only unhandled alerts are loaded, in the order of their index.
			fillAlerts(d, "alertHandled = FALSE", "alertIndex", 0, 0);
		}
	}

	@Override
	public void fillDeviceGroups(GroupList list) throws Exception {
		// Appends the groups, sorted by name, to whatever the list already holds.
		list.addAll(table(DeviceGroup.class, "devicegroups", null, null, "", "groupName", 0, 0));
	}

	@Override
	public void fillSupplyParts(SupplyPartList list) throws Exception {
		// Parts are loaded sorted by manufacturer, then model.
		list.addAll(table(SupplyPart.class, "parts", null, null, "", "manufacturer, model", 0, 0));
	}

	@Override
	public void fillTCounterNames(TCounterNameList list) throws Exception {
		// Uses the store's named SQL statement instead of a plain table select.
		list.addAll(query(TCounterName.class, store.getSQLStatement("tCounterNames_Select"), null, null, "", "", 0, 0));
	}

	@Override
	public DeviceContract getContract() throws Exception {
		// Only one contract is read; persistContract gives it the agent id when none is set.
		return first(table(DeviceContract.class, "contracts", null, null, "", "", 0, 0));
	}

	@Override
	public <T extends Contact> void fillContacts(Collection<T> list, Class<T> cls, int contactType) throws Exception {
		// Reads only the contacts of one contactType into instances of cls, so the caller must
		// pass the class that matches that type.
		list.addAll(table(cls, "contacts", "contactType = ?", p(contactType), "", "contactId", 0, 0));
	}

	/** Loads the recipient groups with their members taken from recipients. */
	@Override
	public void fillRecipientGroups(RecipientGroupList groups, RecipientList recipients) throws Exception {
		groups.addAll(table(RecipientGroup.class, "recipientgroups", null, null, "", "groupName", 0, 0));
		// Each member row links a group id to a contact id; the groups must already be in the list
		// by this point.
		try (PreparedStatement ps = store.prepare(store.getSQLStatement("recipientGroupMembers_Select")); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				RecipientGroup g = groups.getById(rs.getString("groupId"));
				Recipient r = recipients.getById(rs.getString("contactId"));
				// A member row whose group or recipient is not in the given lists is skipped.
				if (g != null && r != null)
					g.recipients.add(r);
			}
		}
	}

	/** Loads the logins of a client or customer; passwords are stored crypted as on the server. */
	@Override
	public void fillLogins(UserLoginList logins, String contactId) throws Exception {
		// Each stored password is Base64 text of the encrypted bytes, so it is decoded and then
		// decrypted.
		for (UserLogin l : table(UserLogin.class, "logins", "contactId = ?", p(contactId), "", "userLogin", 0, 0)) {
			// An empty stored password is left empty, matching persistLogins, which stores "" for
			// a missing password.
			if (l.userPassword != null && !l.userPassword.isEmpty())
				l.userPassword = new String(Utils.passwordDecrypt(loginCryptKey, DatatypeConverter.parseBase64Binary(l.userPassword)));
			logins.add(l);
		}
	}

	// ---- writes

	private Map<String, Object> deviceExtra(NetworkDevice device) throws IllegalAccessException {
		// Because extra values win over the device's own fields in value(), a column whose name
		// matches a print device field is written from the print device, not from the device.
		Map<String, Object> extra = new HashMap<String, Object>();
		if (device.printDevice != null) {
			// Contract values go in first, so print device fields with the same name overwrite
			// them.
			extra.putAll(values(device.printDevice.contract));
			extra.putAll(values(device.printDevice));
		}
		// The printer flag is set last and decides on reload whether fillDevices builds a print
		// device.
		extra.put("printer", device.printDevice != null);
		extra.put("agentid", agentId);
		return extra;
	}

	@Override
	public void persistDevice(NetworkDevice device) throws Exception {
		// The change check reads the stored row before the upsert overwrites it.
		if (!store.forceUpdate)
			recordChanges(NetworkDevice.class.getSimpleName(), device.deviceId,
					first(table(NetworkDevice.class, "devices", "deviceId = ?", p(device.deviceId), "", "", 0, 0)), device);
		// The print device is compared separately, using only a row that is flagged as a printer.
		if (!store.forceUpdate && device.printDevice != null) // printer fields (costCentre ...) live in the same row
			recordChanges(PrintDevice.class.getSimpleName(), device.deviceId,
					first(table(PrintDevice.class, "devices", "deviceId = ? AND printer = TRUE", p(device.deviceId), "", "", 0, 0)), device.printDevice);
		// One upsert writes the device, print device and contract columns together, keyed by
		// deviceId.
		upsert("devices", device, deviceExtra(device), "deviceId");
		if (device.printDevice != null && device.printDevice.counters != null) {
			for (PrintCounter c : device.printDevice.counters)
				persistCounter(device, c);
		}
	}

	/**
	 * A counter with no id is skipped, since counterId is the upsert key.
	 */
	private void persistCounter(NetworkDevice device, PrintCounter counter) throws Exception {
		if (counter.counterId == null)
			return;
		upsert("counters", counter, extra("deviceId", device.deviceId), "counterId");
		TCounterRow row = counter.tCounter;
		if (row != null) {
			// The old per-index values of this counter are deleted before the current ones are
			// inserted, so indexes missing from the new row do not remain.
			try (PreparedStatement ps = store.prepare(store.getSQLStatement("tCounters_Delete"))) {
				ps.setString(1, counter.counterId);
				ps.executeUpdate();
			}
			// Each non-null value is stored with its list index; values [5, null, 7] give rows
			// with index 0 and 2.
			for (int i = 0; i < row.values.size(); i++) {
				if (row.values.get(i) != null)
					insert("tcounters", null, extra("counterId", counter.counterId, "counterIndex", i, "counterValue", row.values.get(i)));
			}
		}
	}

	@Override
	public void persistDevicesFull(DeviceList devices) throws Exception {
		// The read lock is held for the whole write, so the list cannot change while devices are
		// being stored.
		devices.getReadLock();
		try {
			for (NetworkDevice device : devices) {
				persistDevice(device);
				if (device.printDevice != null) {
					for (Toner t : device.printDevice.toners)
						persistToner(device, t);
					persistAlerts(device, true);
				}
			}
		} finally {
			devices.releaseReadLock();
		}
	}

	/** Deletes a device with all its history; the agent learns of it on the next downstream sync. */
	@Override
	public void deleteDevice(NetworkDevice device) throws Exception {
		// Removes the device's rows from each of these tables by deviceId; no transaction groups
		// the deletes.
		for (String t : new String[] { "devices", "toners", "tonerlevels", "tonerorders", "tonerchanges", "tonerchangerequests", "counters",
				"alerts" })
			delete(t, "deviceId = ?", device.deviceId);
		// During a forced update no DELETED change is recorded.
		if (!store.forceUpdate) {
			ObjectChange c = new ObjectChange(NetworkDevice.class.getSimpleName(), device.deviceId, "", "", "", "server", ObjectChange.DELETED);
			c.changeId = UUID.randomUUID().toString();
			c.recordTimestamp = new Timestamp(new Date().getTime());
			insert("objectchanges", c, extra("property", c.propertyName));
		}
	}

	@Override
	public void persistAlerts(NetworkDevice device, boolean full) throws Exception {
		// Only printers have alerts.
		if (device.printDevice == null)
			return;
		// A full write first removes every stored alert of the device, so alerts no longer in the
		// list are gone.
		if (full)
			delete("alerts", "deviceId = ?", device.deviceId);
		Timestamp now = new Timestamp(new Date().getTime());
		for (DeviceAlert a : device.printDevice.alerts) {
			// An alert without an id gets one from the device id and its index, so index 3 of
			// device D1 becomes "D1_3".
			if (a.alertId == null || a.alertId.isEmpty())
				a.alertId = device.deviceId + "_" + a.alertIndex;
			// All alerts written in this call share one alertRealTime.
			upsert("alerts", a, extra("deviceId", device.deviceId, "alertRealTime", now), "deviceId", "alertId");
		}
	}

	/** Stores a toner with the levels, orders and changes it carries. */
	@Override
	public void persistToner(NetworkDevice device, Toner toner) throws Exception {
		// The stored toner is looked up by device and toner id before the upsert overwrites it.
		if (!store.forceUpdate)
			recordChanges(Toner.class.getSimpleName(), toner.tonerId,
					first(table(Toner.class, "toners", "deviceId = ? AND tonerId = ?", p(device.deviceId, toner.tonerId), "", "", 0, 0)), toner);
		upsert("toners", toner, extra("deviceId", device.deviceId), "deviceId", "tonerId");
		// Levels, orders and changes are written only when their lists are not null.
		if (toner.tonerLevels != null)
			for (TonerLevel l : toner.tonerLevels)
				persistTonerLevel(device.deviceId, toner.tonerId, l);
		if (toner.tonerOrders != null)
			for (TonerOrder o : toner.tonerOrders)
				upsert("tonerorders", o, extra("deviceId", device.deviceId, "tonerId", toner.tonerId), "tonerOrderId");
		if (toner.tonerChanges != null)
			for (TonerChange c : toner.tonerChanges)
				upsert("tonerchanges", c, extra("deviceId", device.deviceId, "tonerId", toner.tonerId), "tonerChangeId");
		if (toner.tonerChangeRequests != null)
			for (TonerChange c : toner.tonerChangeRequests)
				upsert("tonerchangerequests", c, extra("deviceId", device.deviceId, "tonerId", toner.tonerId), "tonerChangeId");
	}

	/** Levels are kept once per device, toner and reading date. */
	private void persistTonerLevel(String deviceId, String tonerId, TonerLevel level) throws Exception {
		// Levels without a date are skipped, because the date is part of the key.
		if (level.tonerLevelDate == null)
			return;
		Map<String, Object> ex = extra("deviceId", deviceId, "tonerId", tonerId);
		upsert("tonerlevels", level, ex, "deviceId", "tonerId", "tonerLevelDate");
	}

	@Override
	public void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception {
		// getTonerOrder finds the stored order by id, giving the old values to compare against.
		if (!store.forceUpdate)
			recordChanges(TonerOrder.class.getSimpleName(), order.tonerOrderId, getTonerOrder(order.tonerOrderId), order);
		upsert("tonerorders", order, extra("deviceId", device.deviceId), "tonerOrderId");
	}

	@Override
	public void persistTonerIncLevels(TonerLevelList levels) throws Exception {
		// Each level carries its own deviceId and tonerId, so levels from many toners can be
		// stored in one call.
		for (TonerLevel l : levels)
			persistTonerLevel(l.deviceId, l.tonerId, l);
	}

	/** Stores a ticket unless the stored one is newer (force stores it anyway). */
	@Override
	public void persistTicket(Ticket ticket, boolean force) throws Exception {
		// The ticket is skipped only when both timestamps are set and the stored one is strictly
		// later; an equal or missing timestamp lets the write go ahead.
		Ticket stored = getTicket(ticket.ticketId);
		if (stored != null && !force && !store.forceUpdate && stored.recordTimestamp != null && ticket.recordTimestamp != null
				&& stored.recordTimestamp.after(ticket.recordTimestamp))
			return;
		// recordChanges itself does nothing during a forced update or when there is no stored
		// ticket.
		recordChanges(Ticket.class.getSimpleName(), ticket.ticketId, stored, ticket);
		upsert("tickets", ticket, null, "ticketId");
	}

	@Override
	public void persistEvents(DeviceEventList events) throws Exception {
		for (DeviceEvent e : events)
			upsert("events", e, null, "eventId");
	}

	@Override
	public void persistContact(Contact contact) throws Exception {
		// The stored contact is read into the same class as the given one, so the compared
		// properties match.
		if (!store.forceUpdate)
			recordChanges(contact.getClass().getSimpleName(), contact.contactId,
					first(table(contact.getClass(), "contacts", "contactId = ?", p(contact.contactId), "", "", 0, 0)), contact);
		upsert("contacts", contact, null, "contactId");
		// Only clients and customers carry logins; for them the logins are replaced in full.
		if (contact instanceof Client)
			persistLogins(contact.contactId, ((Client) contact).logins);
		else if (contact instanceof Customer)
			persistLogins(contact.contactId, ((Customer) contact).logins);
	}

	@Override
	public void deleteLogin(UserLogin login) throws Exception {
		// Deletes one login by its user id; the contact's other logins are untouched.
		delete("logins", "userId = ?", login.userId);
	}

	/**
	 * All the contact's stored logins are deleted first, so logins removed from the list
	 * disappear.
	 */
	private void persistLogins(String contactId, UserLoginList logins) throws Exception {
		delete("logins", "contactId = ?", contactId);
		for (UserLogin l : logins) {
			// A null or empty password is stored as ""; any other is encrypted and stored as
			// Base64 text.
			String pwd = l.userPassword == null || l.userPassword.isEmpty() ? ""
					: DatatypeConverter.printBase64Binary(Utils.passwordEncrypt(loginCryptKey, l.userPassword.getBytes()));
			insert("logins", l, extra("contactId", contactId, "userPassword", pwd));
		}
	}

	@Override
	public void deleteContact(Contact contact) throws Exception {
		// The contact is also removed from every recipient group.
		delete("contacts", "contactId = ?", contact.contactId);
		delete("recipientgroupmembers", "contactId = ?", contact.contactId);
	}

	/** Stores the contacts of a list; contacts of the list's types that it no longer holds are deleted. */
	@Override
	public void persistContacts(ReadWriteLockList<? extends Contact> contacts) throws Exception {
		// Collects the written ids per contactType, for the delete below.
		Map<Integer, List<String>> kept = new HashMap<Integer, List<String>>();
		contacts.getReadLock();
		try {
			for (Contact c : contacts) {
				upsert("contacts", c, null, "contactId");
				kept.computeIfAbsent(c.contactType, k -> new ArrayList<String>()).add(c.contactId);
			}
		} finally {
			contacts.releaseReadLock();
		}
		// Only types that appear in the list are pruned; an empty list deletes nothing.
		for (Map.Entry<Integer, List<String>> e : kept.entrySet()) {
			List<Object> params = new ArrayList<Object>();
			params.add(e.getKey());
			params.addAll(e.getValue());
			// Example: type 1 with ids A and B runs "contactType = ? AND contactId NOT IN (?, ?)"
			// with parameters [1, A, B].
			delete("contacts", "contactType = ? AND contactId NOT IN (" + marks(e.getValue().size()) + ")", params.toArray());
		}
	}

	@Override
	public void persistRecipientGroups(RecipientGroupList groups) throws Exception {
		// Changes are recorded before the tables are wiped, while the old rows can still be read;
		// only groups in the list are compared.
		for (RecipientGroup g : groups)
			recordChanges(RecipientGroup.class.getSimpleName(), g.groupId,
					first(table(RecipientGroup.class, "recipientgroups", "groupId = ?", p(g.groupId), "", "", 0, 0)), g);
		// Members are deleted before groups, then both tables are rebuilt from the list.
		delete("recipientgroupmembers", "1 = 1");
		delete("recipientgroups", "1 = 1");
		// Each member row is written only from extras, with no object behind it.
		for (RecipientGroup g : groups) {
			insert("recipientgroups", g, null);
			for (Recipient r : g.recipients)
				insert("recipientgroupmembers", null, extra("groupId", g.groupId, "contactId", r.contactId));
		}
	}

	@Override
	public void persistContract(DeviceContract contract) throws Exception {
		// With no id the contract is keyed by the agent id, so repeated saves update one row.
		if (contract.contractId == null)
			contract.contractId = agentId;
		upsert("contracts", contract, null, "contractId");
	}

	@Override
	public void persistSupplyPart(SupplyPart part) throws Exception {
		// recordChanges skips this during a forced update, so no separate check is needed.
		recordChanges(SupplyPart.class.getSimpleName(), part.partId,
				first(table(SupplyPart.class, "parts", "partId = ?", p(part.partId), "", "", 0, 0)), part);
		upsert("parts", part, null, "partId");
	}

	@Override
	public void deletePart(SupplyPart part) throws Exception {
		delete("parts", "partId = ?", part.partId);
	}

	@Override
	public void persistDeviceGroup(DeviceGroup group) throws Exception {
		// Changes are compared against the stored group before the upsert replaces it.
		recordChanges(DeviceGroup.class.getSimpleName(), group.groupId,
				first(table(DeviceGroup.class, "devicegroups", "groupId = ?", p(group.groupId), "", "", 0, 0)), group);
		upsert("devicegroups", group, null, "groupId");
	}

	@Override
	public void deleteDeviceGroup(DeviceGroup group) throws Exception {
		delete("devicegroups", "groupId = ?", group.groupId);
	}

	@Override
	public void persistTCounterNames(TCounterNameList names) throws Exception {
		// The names are replaced in full; every stored name is deleted first.
		delete("tcounternames", "1 = 1");
		for (TCounterName n : names)
			insert("tcounternames", n, null);
	}

	@Override
	public void persistOrderRuns(OrderRunList runs) throws Exception {
		// Runs are upserted by id; runs no longer in the list stay stored.
		for (OrderRun r : runs)
			upsert("orderruns", r, null, "orderRunId");
	}

	@Override
	public void persistClearings(ClearingList clearings) throws Exception {
		// Clearings are upserted by id; none are deleted.
		for (Clearing c : clearings)
			upsert("clearings", c, null, "clearingId");
	}
}
