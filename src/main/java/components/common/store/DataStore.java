/*
 * Manages one embedded HSQLDB database, stored as files named catalog under path, through a single
 * shared JDBC connection. getConnection opens that connection lazily and reopens it after
 * shutdownDb or compactDb has closed it. initDriver must run before the first connection so the
 * driver class is loaded. Schema DDL, update DDL and named queries come from a statements file
 * that is read once on first use and parsed into three collections served by the getters.
 */
package components.common.store;

import components.common.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A database on embedded HSQLDB files, with its schema and named statements from a statements
 * file (see ddl/server.sql for the format).
 */
public class DataStore {
	/**
	 * Case-insensitive whole word, so the word WHERE anywhere in the named statement, a subquery
	 * included, makes a filter be joined with AND.
	 */
	private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b");
	/**
	 * Names spliced into SQL text (schema, user) must match this, since identifiers cannot be
	 * bound as parameters.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

	public Connection connection;
	public DbEngineTypes dbEngineType;
	public DataStoreConfig storeConfig;
	public int dbVersion = 0;
	public int dbFixLevel = 0;
	public int compactDbAfterDays;
	public Date lastDbCompact;
	public boolean supportsBackup = true;
	public boolean supportsCompact = true;
	/** SQL literals of the engine for boolean values and the pattern of timestamp literals. */
	public String trueString = "TRUE";
	public String falseString = "FALSE";
	public String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";

	private StoreIdManager idManager;
	private List<String> ddlStatements;
	private List<String> updateDDLStatements;
	private Map<String, String> statements;

	protected DataStore(DataStoreConfig config) {
		this.storeConfig = config;
		this.dbEngineType = DbEngineTypes.get(config.dbEngineType);
		this.compactDbAfterDays = config.compactDbAfterDays;
		this.lastDbCompact = config.lastDbCompact;
		if (config.path != null && config.catalog != null) {
			File marker = config.getCompactMarker();
			// The marker written by DataStoreConfig.updateLastDbCompact survives restarts, so its
			// modification time wins when it is later than the configured date.
			if (marker.exists() && (lastDbCompact == null || marker.lastModified() > lastDbCompact.getTime())) {
				lastDbCompact = new Date(marker.lastModified());
			}
		}
	}

	/**
	 * A store for the engine of the config.
	 */
	public static DataStore getNewInstance(DataStoreConfig config) throws SQLException {
		// DbEngineTypes.get returns null for an unknown value, which also ends here.
		if (DbEngineTypes.get(config.dbEngineType) != DbEngineTypes.HSQLEmbedded) {
			throw new SQLException("Unsupported database engine: " + config.getDbEngineName());
		}
		return new DataStore(config);
	}

	public void initDriver() throws SQLException {
		try {
			// Loading the class registers the driver with DriverManager.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("HSQLDB driver not found", e);
		}
	}

	private String getUrl(boolean mustExist) {
		String file = new File(storeConfig.path, storeConfig.catalog).getAbsolutePath().replace('\\', '/');
		// ifexists=true makes HSQLDB refuse to create a missing database, so only createDatabase
		// (false) can create one. cached makes new tables disk-based by default. Backslashes
		// become slashes so the path forms a valid URL.
		return "jdbc:hsqldb:file:" + file + ";hsqldb.default_table_type=cached" + (mustExist ? ";ifexists=true" : "");
	}

	/**
	 * True when the database files exist.
	 */
	public boolean checkDb() {
		File base = new File(storeConfig.path, storeConfig.catalog);
		// A file database is made of catalog.properties and catalog.script side by side; either
		// one counts as present.
		return new File(base.getPath() + ".properties").exists() || new File(base.getPath() + ".script").exists();
	}

	/**
	 * Creates the database files and leaves a connection open.
	 */
	public void createDatabase() throws SQLException {
		new File(storeConfig.path).mkdirs();
		// Any previous connection is closed first so it is not left open when the field is
		// replaced.
		closeConnection();
		connection = DriverManager.getConnection(getUrl(false), storeConfig.userName, storeConfig.password);
	}

	public Connection getConnection() throws SQLException {
		// Also reopens after shutdownDb or compactDb, which null the field.
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(getUrl(true), storeConfig.userName, storeConfig.password);
		}
		return connection;
	}

	public void closeConnection() throws SQLException {
		if (connection != null) {
			try {
				if (!connection.isClosed()) {
					connection.close();
				}
			} finally {
				connection = null;
			}
		}
	}

	/**
	 * True when the schema and its version table exist; opens a connection if needed.
	 */
	public boolean checkSchema() throws SQLException {
		getConnection();
		try (PreparedStatement stmt = connection.prepareStatement(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = 'VERSION'")) {
			// Unquoted names are stored in upper case in INFORMATION_SCHEMA, so a catalog "main"
			// is looked up as "MAIN".
			stmt.setString(1, storeConfig.catalog.toUpperCase());
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	public void SetDefaultSchema() throws SQLException {
		// Uses the connection field directly, so a connection must already be open, as after
		// checkSchema or createDatabase.
		try (Statement stmt = connection.createStatement()) {
			stmt.execute("SET SCHEMA " + identifier(storeConfig.catalog));
		}
	}

	/**
	 * Session settings after opening: changes are written to disk within a second.
	 */
	public void setupDb() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.execute("SET FILES WRITE DELAY 1");
		}
	}

	public void checkpointDb(boolean defrag) throws SQLException {
		try (Statement stmt = getConnection().createStatement()) {
			stmt.execute(defrag ? "CHECKPOINT DEFRAG" : "CHECKPOINT");
		}
	}

	/**
	 * Closes the database (all connections of this process end).
	 */
	public void shutdownDb() throws SQLException {
		try (Statement stmt = getConnection().createStatement()) {
			stmt.execute("SHUTDOWN");
		}
		// SHUTDOWN leaves the connection unusable; dropping it lets the next getConnection open
		// the files again.
		closeConnection();
	}

	/**
	 * Rewrites the database files without unused space; this closes the database.
	 */
	public void compactDb() throws SQLException {
		try (Statement stmt = getConnection().createStatement()) {
			stmt.execute("SHUTDOWN COMPACT");
		}
		closeConnection();
		Globals.isCompacted = true;
	}

	public void changePassword(String userName, String password) throws SQLException {
		// the statement takes no parameters, so the password is given as escaped literal
		try (Statement stmt = getConnection().createStatement()) {
			// Example: the password o'k is sent as 'o''k'.
			stmt.execute("ALTER USER " + identifier(userName) + " SET PASSWORD '" + password.replace("'", "''") + "'");
		}
		// The config takes the new credentials so later reconnects log in with them.
		storeConfig.userName = userName;
		storeConfig.password = password;
	}

	/**
	 * Writes an online backup of the database as tar.gz file.
	 */
	public void backupDatabase(String fileName) throws SQLException, IOException {
		File target = new File(fileName);
		File tmp = new File(target.getPath() + ".tar.gz");
		// BLOCKING locks the database while the backup is written. The .tar.gz ending of the
		// temporary name selects a compressed tar, which is then moved over the requested name.
		// Quotes in the path are doubled for the SQL literal.
		backup("'" + tmp.getAbsolutePath().replace('\\', '/').replace("'", "''") + "' BLOCKING");
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes an online backup of the database files as zip archive in folder, its entries under
	 * basePath.
	 */
	public void backupDatabase(String folder, String archive, String basePath) throws SQLException, IOException {
		Path tmp = Files.createTempDirectory("dbbackup");
		try {
			// AS FILES copies the database files into the folder marked by the trailing slash
			// instead of building an archive.
			backup("'" + tmp.toAbsolutePath().toString().replace('\\', '/').replace("'", "''") + "/' BLOCKING AS FILES");
			// Example: basePath "db" and "db/" both give the prefix "db/", while null or empty
			// gives none.
			String prefix = (basePath == null || basePath.isEmpty()) ? "" : (basePath.endsWith("/") ? basePath : basePath + "/");
			new File(folder).mkdirs();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, archive)));
					Stream<Path> files = Files.walk(tmp)) {
				for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					zip.putNextEntry(new ZipEntry(prefix + tmp.relativize(p).toString().replace('\\', '/')));
					Files.copy(p, zip);
					zip.closeEntry();
				}
			}
		} finally {
			try (Stream<Path> walk = Files.walk(tmp)) {
				// Reverse order deletes files before their folders, which must be empty to be
				// removed. This runs even when the backup fails.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private void backup(String target) throws SQLException {
		try (Statement stmt = getConnection().createStatement()) {
			stmt.execute("BACKUP DATABASE TO " + target);
		}
	}

	public StoreIdManager getIdManager() {
		return idManager;
	}

	public void setIdManager(StoreIdManager idManager) {
		this.idManager = idManager;
	}

	public String[] getDDLStatements() throws SQLException {
		loadStatements();
		return ddlStatements.toArray(new String[0]);
	}

	/**
	 * The statements that bring an older schema to the current version; {""} if there are none.
	 */
	public String[] getUpdateDDLStatements() throws SQLException {
		loadStatements();
		return updateDDLStatements.isEmpty() ? new String[] { "" } : updateDDLStatements.toArray(new String[0]);
	}

	public String getSQLStatement(String name) throws SQLException {
		loadStatements();
		String sql = statements.get(name);
		if (sql == null) {
			throw new SQLException("Unknown SQL statement: " + name);
		}
		return sql;
	}

	/**
	 * A named select with an optional filter (added to its WHERE), order, limit and offset. The
	 * result is meant for String.format, so '%' in filter and order is escaped.
	 */
	public String prepareSelectStatment(String name, String filter, String order, int limit, int offset) throws SQLException {
		StringBuilder sql = new StringBuilder(getSQLStatement(name));
		if (filter != null && !filter.trim().isEmpty()) {
			// Example: statement SELECT * FROM T, filter name LIKE 'a%', order name, limit 10,
			// offset 20 give SELECT * FROM T WHERE (name LIKE 'a%%') ORDER BY name OFFSET 20 ROWS
			// FETCH NEXT 10 ROWS ONLY. The parentheses keep an OR in the filter inside the added
			// condition.
			sql.append(WHERE.matcher(sql).find() ? " AND (" : " WHERE (").append(filter.replace("%", "%%")).append(')');
		}
		if (order != null && !order.trim().isEmpty()) {
			sql.append(" ORDER BY ").append(order.replace("%", "%%"));
		}
		// OFFSET must come before FETCH; a zero or negative limit or offset adds nothing.
		if (offset > 0) {
			sql.append(" OFFSET ").append(offset).append(" ROWS");
		}
		if (limit > 0) {
			sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
		}
		return sql.toString();
	}

	private static String identifier(String name) throws SQLException {
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			throw new SQLException("Invalid SQL identifier: " + name);
		}
		return name;
	}

	/**
	 * Reads the statements file: ddlPath/ddlFile if present, else the resource /ddl/ddlFile.
	 */
	private synchronized void loadStatements() throws SQLException {
		// Parsed once per store; being synchronized, parallel first callers do not parse twice.
		if (statements != null) {
			return;
		}
		// agent stores always name their file; a config without one is the server's
		String name = (storeConfig.ddlFile == null) ? "server.sql" : storeConfig.ddlFile;
		File file = (storeConfig.ddlPath == null) ? null : new File(storeConfig.ddlPath, name);
		// A file in ddlPath wins over the classpath resource of the same name; a null stream is
		// allowed by try-with-resources and reported below.
		try (InputStream in = (file != null && file.exists()) ? new FileInputStream(file) : DataStore.class.getResourceAsStream("/ddl/" + name)) {
			if (in == null) {
				throw new SQLException("Statements file not found: " + name);
			}
			parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new SQLException("Unable to read statements file " + name, e);
		}
	}

	private void parse(BufferedReader r) throws IOException {
		List<String> ddl = new ArrayList<>();
		List<String> update = new ArrayList<>();
		Map<String, String> named = new HashMap<>();
		List<String> list = null;
		String statementName = null;
		StringBuilder sb = new StringBuilder();
		// The end of input is fed in as an --@end marker so the last section is flushed before the
		// loop breaks.
		for (String line = r.readLine(); ; line = r.readLine()) {
			String t = (line == null) ? "--@end" : line.trim();
			if (t.startsWith("--@")) {
				// Any --@ line closes the current section. A named statement keeps all its lines
				// joined with spaces, minus a trailing semicolon. Text left in a list section
				// without a semicolon still becomes one statement.
				if (statementName != null && sb.length() > 0) {
					named.put(statementName, sb.toString().trim().replaceAll(";$", ""));
				} else if (list != null && sb.toString().trim().length() > 0) {
					list.add(sb.toString().trim());
				}
				sb.setLength(0);
				list = null;
				statementName = null;
				if (t.equals("--@ddl")) {
					list = ddl;
				} else if (t.equals("--@update")) {
					list = update;
				} else if (t.startsWith("--@statement ")) {
					// Example: --@statement getUser followed by the lines SELECT * and FROM USERS;
					// stores getUser as SELECT * FROM USERS. Any other --@ line opens no section,
					// so text after it is dropped at the next marker.
					statementName = t.substring("--@statement ".length()).trim();
				}
				if (line == null) {
					break;
				}
			} else if (!t.isEmpty() && !t.startsWith("--")) {
				// In ddl and update sections, a line ending in ';' closes a statement built from
				// the lines since the previous one.
				if (list != null && t.endsWith(";")) {
					list.add((sb + " " + t.substring(0, t.length() - 1)).trim());
					sb.setLength(0);
				} else {
					sb.append(' ').append(t);
				}
			}
		}
		// The fields are set only after a full parse, so a read error leaves statements null and
		// the next call tries again.
		ddlStatements = ddl;
		updateDDLStatements = update;
		statements = named;
	}
}
