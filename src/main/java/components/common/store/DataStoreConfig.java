package components.common.store;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Objects;

/**
 * Where and how a DataStore reaches its database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreConfig implements Cloneable {
	public int dbEngineType = DbEngineTypes.HSQLEmbedded.getValue();
	public String userName = "sa";
	public String password = "";
	/** Schema name; replaces ${schemaname} in the statements. */
	public String catalog;
	/** Folder of an embedded database. */
	public String path;
	/** Folder that may hold the statements file (overrides the resource of the same name). */
	public String ddlPath;
	/** Name of the statements file, also looked up as classpath resource /ddl/&lt;ddlFile&gt;. */
	public String ddlFile;
	public String logPath;
	public int compactDbAfterDays = 7;
	public Date lastDbCompact;

	@JsonIgnore
	public String getDbEngineName() {
		DbEngineTypes t = DbEngineTypes.get(dbEngineType);
		return (t == null) ? String.valueOf(dbEngineType) : t.getDisplayName();
	}

	/**
	 * Notes the time of a compaction, also in a marker file beside an embedded database so that
	 * it survives a restart.
	 */
	public synchronized void updateLastDbCompact(Date date) {
		this.lastDbCompact = date;
		if (path != null && catalog != null) {
			try {
				File f = getCompactMarker();
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), new byte[0]);
				f.setLastModified(date.getTime());
			} catch (IOException e) {
				// the time stays in memory only
			}
		}
	}

	File getCompactMarker() {
		return new File(path, catalog + ".compacted");
	}

	@Override
	public DataStoreConfig clone() {
		try {
			return (DataStoreConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataStoreConfig)) {
			return false;
		}
		DataStoreConfig o = (DataStoreConfig) obj;
		return dbEngineType == o.dbEngineType && Objects.equals(userName, o.userName) && Objects.equals(password, o.password)
				&& Objects.equals(catalog, o.catalog) && Objects.equals(path, o.path) && Objects.equals(ddlPath, o.ddlPath)
				&& Objects.equals(ddlFile, o.ddlFile) && compactDbAfterDays == o.compactDbAfterDays;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dbEngineType, catalog, path);
	}
}
