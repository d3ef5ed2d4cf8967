/*
 * Wraps the DataStore of one agent and gives the server a single shared JDBC connection to that
 * agent's database. openDatabase has to run first: it creates the database and schema when missing
 * and loads version and fix level into the DataStore. After that, each accessor that goes through
 * openConnection reconnects on its own after closeDatabase or compactDatabase. Every SQL text
 * passes through withSchema, which fills in the catalog name. The synchronized methods keep
 * callers from opening, closing or preparing on the connection at the same moment.
 */
package components.agent.store;

import components.agent.history.TCounterHistory;
import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStore;
import components.common.store.DataStoreConfig;
import components.common.store.StoreIdManager;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.TonerLevel;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

/**
 * The embedded database of one agent on the server, over a DataStore with the agent schema.
 */
public class AgentStore {
	private DataStore dataStore;
	private String agentId;
	private Logger log = LogManager.logger.getLog();

	/** While set, persists write even when the stored record is not older. */
	public boolean forceUpdate = false;
	/** While set, persists record their changes here (filled during an upstream sync). */
	public ObjectChangesList changelist = null;
	/** Cleared on old databases whose toners were never assigned to parts. */
	public boolean assignParts = true;

	/**
	 * When no DDL file is set, agent.sql is written into the caller's config object itself, so
	 * that object keeps the value afterwards.
	 */
	public AgentStore(DataStoreConfig config, String agentId) throws SQLException {
		this.agentId = agentId;
		if (config.ddlFile == null)
			config.ddlFile = "agent.sql";
		dataStore = DataStore.getNewInstance(config);
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public String getAgentId() {
		return agentId;
	}

	public synchronized StoreIdManager getIdManager() {
		return dataStore.getIdManager();
	}

	public synchronized void setIdManager(StoreIdManager idManager) {
		dataStore.setIdManager(idManager);
	}

	/** Opens the database, creating database and schema when missing. */
	public synchronized void openDatabase(Logger logger) throws Exception {
		// A null logger keeps the current one, so later calls may pass null without losing a
		// logger set earlier.
		if (logger != null)
			log = logger;
		dataStore.initDriver();
		if (!dataStore.checkDb())
			dataStore.createDatabase();
		dataStore.getConnection();
		// With auto-commit on, each statement commits by itself. runScript turns it off only for
		// its own transaction.
		dataStore.connection.setAutoCommit(true);
		// Only after this step are getVersion and getFixLevel run, because both query the version
		// table, which must exist by then.
		if (!dataStore.checkSchema())
			createSchema();
		dataStore.SetDefaultSchema();
		getVersion();
		getFixLevel();
		dataStore.setupDb();
	}

	public synchronized void openConnection() throws SQLException {
		// An open connection is kept as is. Otherwise driver, connection, auto-commit and default
		// schema are set up again, which is what lets the accessors below work after
		// closeDatabase.
		if (dataStore.connection != null && !dataStore.connection.isClosed())
			return;
		dataStore.initDriver();
		dataStore.getConnection();
		dataStore.connection.setAutoCommit(true);
		dataStore.SetDefaultSchema();
		log.fine("Agent: " + agentId + " connected to Agent Database. DbType: " + dataStore.dbEngineType.getDisplayName());
	}

	public synchronized boolean isDbOpened() {
		try {
			return dataStore.connection != null && !dataStore.connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public synchronized void closeDatabase() throws SQLException {
		dataStore.closeConnection();
		log.fine("Agent: " + agentId + " disconnected from Agent Database.");
	}

	public synchronized void compactDatabase() throws Exception {
		// Nothing happens without a connection or on an engine that cannot compact. The compact
		// date is stored in memory and in the store config before compactDb runs, so it is
		// recorded even if compaction then throws.
		if (dataStore.connection != null && dataStore.supportsCompact) {
			log.info("Agent: " + agentId + " compacting Agent Database.");
			dataStore.lastDbCompact = new Date();
			dataStore.storeConfig.updateLastDbCompact(dataStore.lastDbCompact);
			dataStore.compactDb();
			// The connection is closed afterwards; the next call that goes through openConnection
			// opens a new one.
			if (isDbOpened())
				closeDatabase();
		}
	}

	/**
	 * A database never compacted always needs it. Otherwise the cutoff is now minus
	 * compactDbAfterDays. For example, with 30 days and a last compact 40 days ago, the cutoff
	 * lies after it and the result is true; with a compact 20 days ago it is false.
	 */
	public boolean dbNeedsCompact() {
		if (dataStore.lastDbCompact == null)
			return true;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -dataStore.compactDbAfterDays);
		return cal.getTime().after(dataStore.lastDbCompact);
	}

	private String withSchema(String sql) {
		// Each ${schemaname} occurrence becomes the configured catalog. Text that was already
		// replaced has no placeholder left, so running it through again changes nothing.
		return sql.replace("${schemaname}", dataStore.storeConfig.catalog);
	}

	public synchronized void createSchema() throws SQLException {
		try (Statement stmt = dataStore.connection.createStatement()) {
			log.info("Agent: " + agentId + " generating Agent Database Schema");
			for (String s : dataStore.getDDLStatements()) {
				// Empty entries from the DDL list are skipped rather than sent to the engine.
				if (s.trim().length() > 0)
					stmt.execute(withSchema(s));
			}
		}
	}

	public synchronized int getVersion() throws SQLException {
		try (Statement stmt = getStatement(false); ResultSet rs = stmt.executeQuery("SELECT version FROM version")) {
			// With no row in version, dbVersion keeps whatever value it already had.
			if (rs.next())
				dataStore.dbVersion = rs.getInt("version");
		}
		return dataStore.dbVersion;
	}

	public synchronized int getFixLevel() throws SQLException {
		try (Statement stmt = getStatement(false); ResultSet rs = stmt.executeQuery("SELECT fixLevel FROM version")) {
			if (rs.next())
				dataStore.dbFixLevel = rs.getInt("fixLevel");
		}
		return dataStore.dbFixLevel;
	}

	public synchronized void updateFixLevel(int level) throws SQLException {
		// The update has no WHERE, so every row of version gets the level. The in-memory level
		// changes only after the update succeeded.
		try (PreparedStatement ps = prepare("UPDATE version SET fixLevel = ?")) {
			ps.setInt(1, level);
			ps.executeUpdate();
		}
		dataStore.dbFixLevel = level;
	}

	/** Runs an injected script (statements separated by ';', '//' lines skipped) if it exists. */
	public boolean runScript(String script) throws Exception {
		File f = new File(script);
		if (!f.exists())
			return false;
		StringBuilder sb = new StringBuilder();
		// Lines are trimmed and joined with spaces, so one statement may span lines. Only lines
		// that start with // after trimming are dropped; // later in a line stays.
		for (String line : Files.readAllLines(f.toPath())) {
			if (!line.trim().startsWith("//"))
				sb.append(line.trim()).append(' ');
		}
		// All statements run in one transaction: either every statement is committed, or the first
		// SQLException rolls back the whole script and is rethrown as a LoggedException.
		// Auto-commit is always restored.
		dataStore.connection.setAutoCommit(false);
		try (Statement stmt = dataStore.connection.createStatement()) {
			for (String s : sb.toString().split(";")) {
				if (s.trim().length() == 0)
					continue;
				log.info("Agent: " + agentId + " executing injected Script: " + s);
				stmt.execute(withSchema(s));
			}
			dataStore.connection.commit();
		} catch (SQLException e) {
			dataStore.connection.rollback();
			throw new LoggedException(e);
		} finally {
			dataStore.connection.setAutoCommit(true);
		}
		return true;
	}

	public synchronized void execStatement(String sql) throws SQLException {
		openConnection();
		try (Statement stmt = dataStore.connection.createStatement()) {
			stmt.execute(withSchema(sql));
		} catch (SQLException e) {
			ErrorHandler.handleException(e);
			throw e;
		}
		// An explicit commit is needed only while some caller has auto-commit switched off.
		if (!dataStore.connection.getAutoCommit())
			dataStore.connection.commit();
	}

	public synchronized Statement getStatement(boolean writeable) throws SQLException {
		openConnection();
		return dataStore.connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				writeable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
	}

	public synchronized ResultSet getResultSet(String sql, boolean writeable) throws SQLException {
		Statement stmt = getStatement(writeable);
		// The statement closes together with its result set, so the caller closes just the
		// returned ResultSet.
		stmt.closeOnCompletion();
		return stmt.executeQuery(sql);
	}

	/** A prepared statement; updatable result sets when writeable. */
	public synchronized PreparedStatement prepare(String sql, boolean writeable) throws SQLException {
		openConnection();
		// Forward-only; updatable result sets only when writeable is set.
		return dataStore.connection.prepareStatement(withSchema(sql), ResultSet.TYPE_FORWARD_ONLY,
				writeable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepare(String sql) throws SQLException {
		return prepare(sql, false);
	}

	/** The named statement of the agent statements file. */
	public String getSQLStatement(String name) throws SQLException {
		return withSchema(dataStore.getSQLStatement(name));
	}

	/** Reads the colour level counters stored beside a counter reading. */
	public void fillColorLevelCounter(PrintCounter counter) throws SQLException {
		// Only the first row is read. With no row, the four colour level fields keep their
		// previous values.
		try (PreparedStatement ps = prepare(getSQLStatement("colorCounters_Select"))) {
			ps.setString(1, counter.counterId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					counter.totalColorLevel0 = rs.getLong("totalColorLevel0");
					counter.totalColorLevel1 = rs.getLong("totalColorLevel1");
					counter.totalColorLevel2 = rs.getLong("totalColorLevel2");
					counter.totalColorLevel3 = rs.getLong("totalColorLevel3");
				}
			}
		}
	}

	/** Reads the extended counters of a reading and names them after the agent's counter names. */
	public void fillTCounter(TCounterHistory counter) throws Exception {
		counter.tCounter = readTCounterRow(counter.counterId);
		// The names come from the counter name list of this agent's device handler, matched
		// against the values just read.
		counter.tCounters = AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames().getVerticalValues(counter, counter.tCounter);
	}

	/** Reads the extended counter row of a reading into it (names are set by the caller). */
	public void loadTCounter(PrintCounter counter) throws SQLException {
		counter.tCounter = readTCounterRow(counter.counterId);
	}

	/**
	 * One counter reading by id, null when unknown; with tCounters its extended counters are read
	 * and named too (the colour levels are columns of the reading itself).
	 */
	public PrintCounter getPrintCounter(int counterId, boolean colorLevels, boolean tCounters) throws Exception {
		PrintCounter counter = null;
		try (PreparedStatement ps = prepare("SELECT * FROM counters WHERE counterId = ?")) {
			// The numeric id is bound as a string because the query compares it with counterId.
			ps.setString(1, String.valueOf(counterId));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					counter = new PrintCounter();
					StoreMapper.mapFromResultSet(rs, counter);
				}
			}
		}
		// Both follow-up reads are skipped for an unknown id, so null is returned without further
		// queries.
		if (counter != null && colorLevels)
			fillColorLevelCounter(counter);
		if (counter != null && tCounters) {
			loadTCounter(counter);
			counter.tCounters = AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames().getVerticalValues(counter, counter.tCounter);
		}
		return counter;
	}

	/** One toner level reading by id, null when unknown. */
	public TonerLevel getTonerLevel(int levelId) throws Exception {
		try (PreparedStatement ps = prepare("SELECT * FROM tonerlevels WHERE tonerLevelId = ?")) {
			ps.setInt(1, levelId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				TonerLevel level = new TonerLevel();
				StoreMapper.mapFromResultSet(rs, level);
				return level;
			}
		}
	}

	public TCounterRow readTCounterRow(String counterId) throws SQLException {
		TCounterRow row = new TCounterRow();
		row.counterId = counterId;
		try (PreparedStatement ps = prepare(getSQLStatement("tCounters_Select"))) {
			ps.setString(1, counterId);
			try (ResultSet rs = ps.executeQuery()) {
				// Each row places its value at counterIndex, and the list is padded with nulls up
				// to that index. For example, rows with indexes 0 and 3 give [v0, null, null, v3].
				// A repeated index keeps the value of the later row.
				while (rs.next()) {
					int idx = rs.getInt("counterIndex");
					while (row.values.size() <= idx)
						row.values.add(null);
					row.values.set(idx, rs.getLong("counterValue"));
				}
			}
		}
		return row;
	}
}
