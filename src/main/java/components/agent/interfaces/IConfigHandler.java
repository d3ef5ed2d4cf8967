/*
 * Gives access to each of an agent's configs as a getter and setter pair, plus config loading,
 * template import and an archive export of chosen configs. Some setters take a keepLocal flag and
 * some do not; snmp has both forms.
 */
package components.agent.interfaces;

import components.common.configuration.DatabaseConfig;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;

/**
 * The configs of one agent as the server keeps them (in the agent's config folder).
 */
public interface IConfigHandler {
	void init() throws Exception;

	void loadConfig() throws Exception;

	void loadConfigNoSave() throws Exception;

	/**
	 * Templates come from a path the caller gives, while loadConfig and loadConfigNoSave take no
	 * path and work from the handler's own config path.
	 */
	void loadExtractedTemplates(String extractPath) throws Exception;

	String getConfigPath();

	void setAgentId(String agentId);

	/**
	 * Full sync request flag kept with the configs; it is read and set apart from the resync flag
	 * on IAgentHandlers.
	 */
	boolean isFullSyncRequested();

	void setFullSyncRequested(boolean fullSyncRequested);

	/** Packs the chosen configs (flags in the order of the getters below) into one archive. */
	void createConfigExport(String path, String fileName, boolean agent, boolean database, boolean mib, boolean tasks, boolean system,
			boolean smtp, boolean sync, boolean update, boolean backup, boolean network, boolean notification, boolean snmp, boolean event,
			boolean tracking, boolean brands) throws Exception;

	AgentConfig getAgentConfig();

	void setAgentConfig(AgentConfig config);

	/**
	 * IAgentHandlers also takes a DatabaseConfig directly, through setDatabaseConfig and
	 * initStoreHandler, beside this one.
	 */
	DatabaseConfig getDatabaseConfig();

	void setDatabaseConfig(DatabaseConfig config);

	MibConfig getMibConfig();

	void setMibConfig(MibConfig config);

	TasksRunned getTasksRunned();

	void setTasksRunned(TasksRunned tasksRunned);

	SystemConfig getSystemConfig();

	void setSystemConfig(SystemConfig config);

	/**
	 * From here on the setters take a second keepLocal argument, except setPreferredBrands. The
	 * agent, database, mib, tasks and system setters above take only the config.
	 */
	SmtpConfig getSmtpConfig();

	void setSmtpConfig(SmtpConfig config, boolean keepLocal);

	SyncConfig getSyncConfig();

	void setSyncConfig(SyncConfig config, boolean keepLocal);

	UpdateConfig getUpdateConfig();

	void setUpdateConfig(UpdateConfig config, boolean keepLocal);

	BackupConfig getBackupConfig();

	void setBackupConfig(BackupConfig config, boolean keepLocal);

	NetworkConfig getNetworkConfig();

	void setNetworkConfig(NetworkConfig config, boolean keepLocal);

	NotificationConfig getNotificationConfig();

	void setNotificationConfig(NotificationConfig config, boolean keepLocal);

	SnmpConfig getSnmpConfig();

	void setSnmpConfig(SnmpConfig config);

	/**
	 * Two-argument overload of the snmp setter, matching the keepLocal form of its neighbours; the
	 * one-argument form above stays as well.
	 */
	void setSnmpConfig(SnmpConfig config, boolean keepLocal);

	EventConfig getEventConfig();

	void setEventConfig(EventConfig config, boolean keepLocal);

	TrackingConfig getTrackingConfig();

	void setTrackingConfig(TrackingConfig config, boolean keepLocal);

	PreferredBrands getPreferredBrands();

	void setPreferredBrands(PreferredBrands brands);
}
