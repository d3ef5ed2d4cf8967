/*
 * Holds one agent's configs on the server in memory and reads and writes them as files in the
 * agent's config folder. init must come first, because it builds the system config, which supplies
 * the config folder and template paths that the other methods use; it also pins that config to the
 * server's data path and this agent id. loadConfigNoSave then creates each other config fresh and
 * loads it from that folder; loadConfig also saves them back, and createConfigExport zips a chosen
 * subset.
 */
package components.agent.handler;

import components.agent.interfaces.IConfigHandler;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;
import components.common.configuration.ConfigBase;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The configs of one agent, kept as XML files in the agent's config folder below the server's
 * agent data path.
 */
public class ConfigHandler implements IConfigHandler {
	/**
	 * Not final, because setAgentId changes it; it is also reapplied to every system config taken
	 * in.
	 */
	private String agentId;
	/**
	 * The server-side base data path; every system config held here is forced back to it.
	 */
	private final String agentDataPath;
	/**
	 * Only stored and returned by this class; nothing here acts on it.
	 */
	private boolean fullSyncRequested = false;

	private SystemConfig systemConfig;
	private AgentConfig agentConfig;
	/**
	 * Not loaded from the config folder but set from outside. It is left out of loadConfig's save
	 * and is exported only when it has been set.
	 */
	private DatabaseConfig databaseConfig;
	private MibConfig mibConfig;
	private TasksRunned tasksRunned;
	private SmtpConfig smtpConfig;
	private SyncConfig syncConfig;
	private UpdateConfig updateConfig;
	private BackupConfig backupConfig;
	private NetworkConfig networkConfig;
	private NotificationConfig notificationConfig;
	private SnmpConfig snmpConfig;
	private EventConfig eventConfig;
	private TrackingConfig trackingConfig;
	private PreferredBrands preferredBrands;

	public ConfigHandler(String agentId, String agentDataPath) {
		this.agentId = agentId;
		this.agentDataPath = agentDataPath;
	}

	/** Sets up the system config that tells where this agent's files live. */
	@Override
	public void init() throws Exception {
		// The agent id and base path are set before load, so getConfigPath can resolve the folder
		// to create and read. They are set again after load, so values in the file cannot change
		// them.
		systemConfig = new SystemConfig();
		systemConfig.setBaseDataPath(agentDataPath);
		systemConfig.setAgentId(agentId);
		PathUtils.createDirectory(getConfigPath());
		systemConfig.load(getConfigPath());
		systemConfig.setBaseDataPath(agentDataPath);
		systemConfig.setAgentId(agentId);
	}

	@Override
	public void loadConfig() throws Exception {
		// Each config is saved back to the folder right after loading; databaseConfig is the one
		// exception.
		loadConfigNoSave();
		for (ConfigBase c : all())
			c.save(getConfigPath(), false, false);
	}

	/** Loads every config file; missing files leave the defaults. */
	@Override
	public void loadConfigNoSave() throws Exception {
		// Calling this before init runs init itself, so it also works on a fresh handler.
		if (systemConfig == null)
			init();
		String path = getConfigPath();
		// Each config is a new object, so references handed out earlier keep their old values.
		agentConfig = new AgentConfig();
		agentConfig.load(path);
		mibConfig = new MibConfig();
		mibConfig.load(path);
		tasksRunned = new TasksRunned();
		tasksRunned.load(path);
		smtpConfig = new SmtpConfig();
		smtpConfig.load(path, true);
		syncConfig = new SyncConfig();
		syncConfig.load(path);
		updateConfig = new UpdateConfig();
		updateConfig.load(path);
		backupConfig = new BackupConfig();
		backupConfig.load(path);
		networkConfig = new NetworkConfig();
		networkConfig.load(path);
		notificationConfig = new NotificationConfig();
		notificationConfig.load(path);
		snmpConfig = new SnmpConfig();
		snmpConfig.load(path);
		eventConfig = new EventConfig();
		eventConfig.load(path);
		trackingConfig = new TrackingConfig();
		trackingConfig.load(path);
		preferredBrands = new PreferredBrands();
		preferredBrands.load(path);
	}

	/**
	 * The fourteen configs that loadConfig saves; databaseConfig is not among them.
	 */
	private ConfigBase[] all() {
		return new ConfigBase[] { systemConfig, agentConfig, mibConfig, tasksRunned, smtpConfig, syncConfig, updateConfig, backupConfig,
				networkConfig, notificationConfig, snmpConfig, eventConfig, trackingConfig, preferredBrands };
	}

	/** Copies the templates of an extracted template archive into this agent's template folders. */
	@Override
	public void loadExtractedTemplates(String extractPath) throws Exception {
		// Each folder is copied only when the archive contains it, so an archive with only one of
		// the two leaves the other template path untouched. The target paths need init to have set
		// the system config.
		if (new File(extractPath + "/templates").exists())
			FileUtils.copy(extractPath + "/templates", systemConfig.getTemplatePath(), true);
		if (new File(extractPath + "/customtpls").exists())
			FileUtils.copy(extractPath + "/customtpls", systemConfig.getCustomTplPath(), true);
	}

	@Override
	public String getConfigPath() {
		// Depends on init having set the system config.
		return systemConfig.getConfigPath();
	}

	@Override
	public void setAgentId(String agentId) {
		this.agentId = agentId;
		// The system config gets the new id as well, which keeps the two in step.
		systemConfig.setAgentId(agentId);
	}

	@Override
	public boolean isFullSyncRequested() {
		return fullSyncRequested;
	}

	@Override
	public void setFullSyncRequested(boolean fullSyncRequested) {
		this.fullSyncRequested = fullSyncRequested;
	}

	@Override
	public void createConfigExport(String path, String fileName, boolean agent, boolean database, boolean mib, boolean tasks, boolean system,
			boolean smtp, boolean sync, boolean update, boolean backup, boolean network, boolean notification, boolean snmp, boolean event,
			boolean tracking, boolean brands) throws Exception {
		// The configs are written to a new temporary folder below path and zipped into fileName in
		// path. The finally block deletes that folder even if a save or the zip fails.
		String dir = Files.createTempDirectory(Paths.get(path), "configExport").toAbsolutePath().toString();
		try {
			if (agent)
				agentConfig.save(dir, false, false);
			if (database && databaseConfig != null)
				databaseConfig.save(dir, false, false);
			if (mib)
				mibConfig.save(dir, false, false);
			if (tasks)
				tasksRunned.save(dir, false, false);
			if (system)
				systemConfig.save(dir, false, false);
			if (smtp)
				smtpConfig.save(dir, false, false);
			if (sync)
				syncConfig.save(dir, false, false);
			if (update)
				updateConfig.save(dir, false, false);
			if (backup)
				backupConfig.save(dir, false, false);
			if (network)
				networkConfig.save(dir, false, false);
			if (notification)
				notificationConfig.save(dir, false, false);
			if (snmp)
				snmpConfig.save(dir, false, false);
			if (event)
				eventConfig.save(dir, false, false);
			if (tracking)
				trackingConfig.save(dir, false, false);
			if (brands)
				preferredBrands.save(dir, false, false);
			ZipUtils.zipDir(path + File.separator + fileName, dir);
		} finally {
			PathUtils.delete(dir, true);
		}
	}

	@Override
	public AgentConfig getAgentConfig() {
		return agentConfig;
	}

	@Override
	public void setAgentConfig(AgentConfig config) {
		agentConfig = config;
	}

	@Override
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	@Override
	public void setDatabaseConfig(DatabaseConfig config) {
		databaseConfig = config;
	}

	@Override
	public MibConfig getMibConfig() {
		return mibConfig;
	}

	@Override
	public void setMibConfig(MibConfig config) {
		mibConfig = config;
	}

	@Override
	public TasksRunned getTasksRunned() {
		return tasksRunned;
	}

	@Override
	public void setTasksRunned(TasksRunned tasksRunned) {
		this.tasksRunned = tasksRunned;
	}

	@Override
	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	/** Takes a system config from the agent; the paths stay those of the server side. */
	@Override
	public void setSystemConfig(SystemConfig config) {
		// The given object itself is kept and modified: its base path and agent id are overwritten
		// with this handler's values.
		systemConfig = config;
		systemConfig.setBaseDataPath(agentDataPath);
		systemConfig.setAgentId(agentId);
	}

	@Override
	public SmtpConfig getSmtpConfig() {
		return smtpConfig;
	}

	// keepLocal: the new config comes from the agent and is merged with local changes already
	@Override
	public void setSmtpConfig(SmtpConfig config, boolean keepLocal) {
		smtpConfig = config;
	}

	@Override
	public SyncConfig getSyncConfig() {
		return syncConfig;
	}

	@Override
	public void setSyncConfig(SyncConfig config, boolean keepLocal) {
		syncConfig = config;
	}

	@Override
	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	@Override
	public void setUpdateConfig(UpdateConfig config, boolean keepLocal) {
		updateConfig = config;
	}

	@Override
	public BackupConfig getBackupConfig() {
		return backupConfig;
	}

	@Override
	public void setBackupConfig(BackupConfig config, boolean keepLocal) {
		backupConfig = config;
	}

	@Override
	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	@Override
	public void setNetworkConfig(NetworkConfig config, boolean keepLocal) {
		networkConfig = config;
	}

	@Override
	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}

	@Override
	public void setNotificationConfig(NotificationConfig config, boolean keepLocal) {
		notificationConfig = config;
	}

	@Override
	public SnmpConfig getSnmpConfig() {
		return snmpConfig;
	}

	/** A change made on the server: stamped so that it wins on the next downstream sync. */
	@Override
	public void setSnmpConfig(SnmpConfig config) {
		// Only this one-argument setter stamps the config; the keepLocal setter below stores it as
		// given.
		config.updateTimestamp();
		snmpConfig = config;
	}

	@Override
	public void setSnmpConfig(SnmpConfig config, boolean keepLocal) {
		snmpConfig = config;
	}

	@Override
	public EventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public void setEventConfig(EventConfig config, boolean keepLocal) {
		eventConfig = config;
	}

	@Override
	public TrackingConfig getTrackingConfig() {
		return trackingConfig;
	}

	@Override
	public void setTrackingConfig(TrackingConfig config, boolean keepLocal) {
		trackingConfig = config;
	}

	@Override
	public PreferredBrands getPreferredBrands() {
		return preferredBrands;
	}

	@Override
	public void setPreferredBrands(PreferredBrands brands) {
		preferredBrands = brands;
	}
}
