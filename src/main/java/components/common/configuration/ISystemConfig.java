package components.common.configuration;

/**
 * What common code needs of a system config (server or agent).
 */
public interface ISystemConfig {
	String getLogFilesPath();

	String getLogLevel();

	int getMaxLogfileSize();

	int getMaxLogfiles();

	/** Folder of the embedded database. */
	String getEmbeddedDbPath();

	/** Folder that may hold the statements file of the store. */
	String getDdlPath();
}
