package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The store configs of one database (one per engine) and the engine in use.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConfig extends ConfigBase {
	private static final String MASK = "############";

	private int dbEngine = DbEngineTypes.HSQLEmbedded.getValue();
	private boolean compactOnStart = false;
	private List<DataStoreConfig> storeConfigs = new ArrayList<>();

	@Override
	protected int currentVersion() {
		return 0;
	}

	@SuppressWarnings("unused")
	private DatabaseConfig() {
	}

	/**
	 * The server's database: embedded files under the system's db folder, statements in server.sql.
	 */
	public DatabaseConfig(ISystemConfig systemConfig, String schemaName) {
		buildStoreConfigs(systemConfig, schemaName);
	}

	/**
	 * An agent's database in its own folder, statements in agent.sql.
	 */
	public DatabaseConfig(String catalog, String path, String ddlPath, String logPath) {
		build(catalog, path, ddlPath, logPath, "agent.sql");
	}

	/**
	 * An agent's database on the engine and with the credentials of the given store config.
	 */
	public DatabaseConfig(String catalog, String path, String ddlPath, String logPath, DataStoreConfig sourceConfig) {
		this(catalog, path, ddlPath, logPath);
		dbEngine = sourceConfig.dbEngineType;
		DataStoreConfig c = getConfigById(dbEngine);
		if (c != null) {
			c.userName = sourceConfig.userName;
			c.password = sourceConfig.password;
		}
	}

	/**
	 * An agent's database on the engine in use of the given (server) database config.
	 */
	public DatabaseConfig(String catalog, String path, String ddlPath, String logPath, DatabaseConfig sourceConfig) {
		this(catalog, path, ddlPath, logPath, sourceConfig.getStoreConfig());
	}

	/**
	 * True when forced, never synced, changed since lastSync or with recorded property changes.
	 */
	public synchronized boolean needsSync(boolean force, ObjectChangesList changes, Date lastSync) {
		Date changed = getLastUpdate();
		if (force || lastSync == null || changed == null || changed.after(lastSync)) {
			return true;
		}
		return changes != null && !changes.getMaxChanges(null, getClass().getSimpleName()).isEmpty();
	}

	/**
	 * Makes sure there is a store config per engine with the server's paths.
	 *
	 * @return true when a config was added or changed
	 */
	public synchronized boolean buildStoreConfigs(ISystemConfig systemConfig, String schemaName) {
		return build(schemaName, systemConfig.getEmbeddedDbPath(), systemConfig.getDdlPath(), systemConfig.getLogFilesPath(), "server.sql");
	}

	private synchronized boolean build(String catalog, String path, String ddlPath, String logPath, String ddlFile) {
		boolean changed = false;
		for (DbEngineTypes t : DbEngineTypes.values()) {
			DataStoreConfig c = getConfigById(t.getValue());
			if (c == null) {
				c = new DataStoreConfig();
				c.dbEngineType = t.getValue();
				storeConfigs.add(c);
				changed = true;
			}
			DataStoreConfig old = c.clone();
			c.catalog = catalog;
			c.path = path;
			c.ddlPath = ddlPath;
			c.logPath = logPath;
			c.ddlFile = ddlFile;
			changed |= !old.equals(c);
		}
		return changed;
	}

	@Override
	protected synchronized boolean read(File file, boolean secure) throws Exception {
		boolean result = super.read(file, secure);
		if (result) {
			for (DataStoreConfig c : storeConfigs) {
				c.password = decodePassword(c.password);
			}
		}
		return result;
	}

	/** Writes the passwords encoded. */
	@Override
	protected synchronized void write(File file, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		List<String> plain = new ArrayList<>();
		for (DataStoreConfig c : storeConfigs) {
			plain.add(c.password);
			c.password = encodePassword(c.password);
		}
		try {
			super.write(file, secure, updateTimestamp, writeBak);
		} finally {
			for (int i = 0; i < plain.size(); i++) {
				storeConfigs.get(i).password = plain.get(i);
			}
		}
	}

	/** The store config of the engine in use. */
	@JsonIgnore
	public synchronized DataStoreConfig getStoreConfig() {
		return getConfigById(dbEngine);
	}

	public synchronized DataStoreConfig getConfigById(int engine) {
		for (DataStoreConfig c : storeConfigs) {
			if (c.dbEngineType == engine) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Replaces the store config of an engine; locations the GUI does not send are kept.
	 */
	public synchronized void setConfigById(int engine, DataStoreConfig config) {
		config.dbEngineType = engine;
		DataStoreConfig old = getConfigById(engine);
		if (old != null) {
			config.catalog = (config.catalog == null) ? old.catalog : config.catalog;
			config.path = (config.path == null) ? old.path : config.path;
			config.ddlPath = (config.ddlPath == null) ? old.ddlPath : config.ddlPath;
			config.ddlFile = (config.ddlFile == null) ? old.ddlFile : config.ddlFile;
			config.logPath = (config.logPath == null) ? old.logPath : config.logPath;
			storeConfigs.remove(old);
		}
		storeConfigs.add(config);
	}

	/** Copies of the store configs for the GUI, passwords masked. */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone() {
		List<DataStoreConfig> list = new ArrayList<>();
		for (DataStoreConfig c : storeConfigs) {
			DataStoreConfig copy = c.clone();
			if (copy.password != null && !copy.password.isEmpty()) {
				copy.password = MASK;
			}
			list.add(copy);
		}
		return list;
	}

	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigs() {
		return storeConfigs;
	}

	public synchronized void setStoreConfigs(List<DataStoreConfig> storeConfigs) {
		this.storeConfigs = storeConfigs;
	}

	public synchronized int getDbEngine() {
		return dbEngine;
	}

	public synchronized void setDbEngine(int dbEngine) {
		this.dbEngine = dbEngine;
	}

	public synchronized boolean isCompactOnStart() {
		return compactOnStart;
	}

	public synchronized void setCompactOnStart(boolean compactOnStart) {
		this.compactOnStart = compactOnStart;
	}
}
