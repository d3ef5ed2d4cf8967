package components.server.manager;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.core.configuration.SmtpConfig;
import components.server.backend.ServerBackendService;
import components.server.configuration.BackupConfig;
import components.server.configuration.NetworkConfig;
import components.server.configuration.NotificationConfig;
import components.server.configuration.RegistrationConfig;
import components.server.configuration.ServerConfig;
import components.server.configuration.SoapInterfaceConfig;
import components.server.configuration.SyncConfig;
import components.server.configuration.SystemConfig;
import components.server.configuration.UpdateConfig;
import components.server.interfaces.InterfaceConfig;
import components.server.schedulers.QueueHandler;
import components.server.schedulers.RegularyJobs;
import components.server.sync.SyncExecutor;

import extensions.epson.ers.ERSConfig;
import extensions.hp.sds.SDSConfig;
import extensions.kyocera.kfs.KFSConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Static holder for every server configuration. Defaults are created when the class is loaded,
 * loadConfig replaces them with the stored files, and the synchronized getters and setters swap
 * whole config objects.
 */
public class ConfigManager {

	/**
	 * 
	 * contains the system config for all servers
	 * 
	 * loads server configuration and defines some defaults
	 * 
	 */

	/* read system configuration , contains the system root directory */
	private static SystemConfig systemConfig = new SystemConfig(Paths.get("").toAbsolutePath().toString());

	/* server specific configuration values */
	private static ServerConfig serverConfig = new ServerConfig();

	/* database configuration and file storage configuration */
	private static DatabaseConfig databaseConfig;

	/* notification configuration */
	private static NotificationConfig notificationConfig;

	/* network configuration */
	private static NetworkConfig networkConfig = new NetworkConfig();

	/* smtp configuration , used for mail sending */
	private static SmtpConfig smtpConfig;

	/* client synchronisation configuration */
	private static SyncConfig syncConfig;

	/* update manager configuration */
	private static UpdateConfig updateConfig;

	/* interface configuration */
	private static InterfaceConfig interfaceConfig;

	/* backup configuration */
	private static BackupConfig backupConfig;

	/* registration configuration */
	private static RegistrationConfig registrationConfig;
	
	/* soap interface configuration */
	private static SoapInterfaceConfig soapInterfaceConfig;

	/* hp printer interface configuration */
	private static SDSConfig sdsConfig;

	/* kyocera printer interface configuration */
	private static KFSConfig kfsConfig;

	/* epson printer interface configuration */
	private static ERSConfig ersConfig;

	
	/**
	 * load default config values at startup
	 */
	static {

		// load default config

		// sync config
		syncConfig = new SyncConfig();

		// server config
		
		databaseConfig = new DatabaseConfig(systemConfig, Branding.serverSchemaName);

		smtpConfig = new SmtpConfig();
		// The default sender address is built from the server short name, and loadBrandingSet
		// relies on that name appearing in it.
		smtpConfig.setSenderAddress(Branding.serverShortName + "@noreply.de");
		smtpConfig.setSenderName(Branding.serverShortName);

		syncConfig = new SyncConfig();

		updateConfig = new UpdateConfig();

		try {
			backupConfig = new BackupConfig(systemConfig);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		registrationConfig = new RegistrationConfig();

		notificationConfig = new NotificationConfig();

		interfaceConfig = new InterfaceConfig();
		
		soapInterfaceConfig = new SoapInterfaceConfig();

		sdsConfig = new SDSConfig();

		kfsConfig = new KFSConfig();

		ersConfig = new ERSConfig();

	}

	/**
	 * Save configuration into config directory
	 * 
	 * @param update
	 *            update flag passed on to the config save calls
	 * @throws Exception
	 */
	public static void saveConfig(boolean update) throws Exception {

		// All configs are written to the one config path read here.
		String configdir = systemConfig.getConfigPath();

		/* save system config */
		systemConfig.save(configdir, update, false);

		/* save client synchronisation configuration */
		syncConfig.save(configdir, update, false);

		/* save server config */
		serverConfig.save(configdir, true, update, false);

		/* save network config */
		networkConfig.save(configdir, update, false);

		/* save database config */
		databaseConfig.save(configdir, update, false);

		/* save smtp config */
		smtpConfig.save(configdir, true, update);

		/* save synchronisation Config */
		syncConfig.save(configdir, update, false);

		/* save update manager Config */
		updateConfig.save(configdir, update, false);

		/* save backup config */
		backupConfig.save(configdir, update, false);

		/* save registration config */
		registrationConfig.save(configdir, update, false);

		/* save notification config */
		notificationConfig.save(configdir, update, false);

		/* save interface config */
		interfaceConfig.save(configdir, update, false);
		
		/* save soap interface config */
		soapInterfaceConfig.save(configdir, update, false);

		/* save hp sds interface config */
		sdsConfig.save(configdir, true, false);

		/* save kyocera kfs interface config */
		kfsConfig.save(configdir, true, false);

		/* save epson ers interface config */
		ersConfig.save(configdir, true, false);

	}

	/**
	 * Load configuration from config direectory
	 * 
	 * <p>
	 * Default values are saved if a config could not be loaded
	 * </p>
	 * 
	 */
	public static void loadConfig() throws Exception {

		// Every failure is passed to the error handler and then rethrown as a LoggedException, so
		// callers get a single exception type for any load failure.
		try {

			String configdir = systemConfig.getConfigPath();

			// creates config directory if not exists
			PathUtils.createDirectory(configdir);

			/* load system config */
			if (!systemConfig.load(configdir)) {
				// If a config can't be loaded, the values already held are written out, so the
				// file exists on the next start. On first start these are the defaults from the
				// static initializer.
				systemConfig.save(configdir, true, false);
			}

			/* load server config */
			if (!serverConfig.load(configdir, true)) {
				// The server config must be loaded, or written with its defaults, before the next
				// step copies its server id into the system config as the system id.
				serverConfig.save(configdir, true, true, false);
			}

			// set system id
			systemConfig.setSystemId(serverConfig.getServerId());

			/* load network config */
			if (!networkConfig.load(configdir)) {
				networkConfig.save(configdir, true, false);
			}

			/* load database config */
			if (!databaseConfig.load(configdir)) {
				databaseConfig.save(configdir, true, false);
			}

			/* load smtp config */
			if (!smtpConfig.load(configdir, true)) {
				smtpConfig.save(configdir, true, true);
			}

			/* load synchronisation config */
			if (!syncConfig.load(configdir)) {
				syncConfig.save(configdir, true, false);
			} else {
				// Unlike most configs, the sync, notification, soap and printer interface configs
				// also run update after a successful load.
				syncConfig.update(configdir, true, true);
			}

			/* load update manager config */
			if (!updateConfig.load(configdir)) {
				updateConfig.save(configdir, true, false);
			}

			/* load backup config */
			if (!backupConfig.load(configdir)) {
				backupConfig.save(configdir, true, false);
			}

			/* load registration config */
			if (!registrationConfig.load(configdir)) {
				registrationConfig.save(configdir, true, false);
			}

			/* load notification config */
			if (!notificationConfig.load(configdir)) {
				notificationConfig.save(configdir, true, false);
			} else {
				notificationConfig.update(configdir, true, true);
			}

			/* load interface config */
			if (!interfaceConfig.load(configdir)) {
				interfaceConfig.save(configdir, true, false);
			}
			
			/* load soap interface config */
			if (!soapInterfaceConfig.load(configdir)) {
				soapInterfaceConfig.save(configdir, true, false);
			} else {
				soapInterfaceConfig.update(configdir, true, false);
			}

			/* build store configs for database config */
			if (databaseConfig.buildStoreConfigs(systemConfig, Branding.serverSchemaName)) {
				// This runs only after all other configs are loaded. The database config is
				// written again only when buildStoreConfigs returns true, on top of the write that
				// may already have happened above.
				databaseConfig.save(configdir, true, false);
			}

			/* load hp sds interface config */
			if (!sdsConfig.load(configdir)) {
				sdsConfig.save(configdir, true, false);
			} else {
				sdsConfig.update(configdir, true, true);
			}

			/* load kyocera kfs interface config */
			if (!kfsConfig.load(configdir)) {
				kfsConfig.save(configdir, true, false);
			} else {
				kfsConfig.update(configdir, true, true);
			}

			/* load epson ers interface config */
			if (!ersConfig.load(configdir)) {
				ersConfig.save(configdir, true, false);
			} else {
				ersConfig.update(configdir, true, true);
			}

		} catch (Exception e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}

	}

	/**
	 * delete all data from temp direcotry
	 * 
	 */
	public synchronized static void cleanTemp() {

		try {
			// Deletes the temp path recursively. Any error, including a temp folder that does not
			// exist, is ignored.
			PathUtils.delete(systemConfig.getTempPath(), true);
		} catch (Exception ignore) {
		}

	}

	/**
	 * Load a branding archive and save its datas to branding directory
	 * 
	 * @param temppath
	 *            temp directory
	 * @param brandingarchive
	 *            absolute filename to branding archive file
	 * @throws Exception
	 * 
	 * 
	 */
	public static void loadBrandingSet(String temppath, String brandingarchive) throws Exception {

		/* read brandingset path */
		String brandingpath = systemConfig.getBrandingPath();

		PathUtils.createDirectory(brandingpath);

		ZipUtils.unzipArchive(brandingarchive, brandingpath, false);

		// act name
		String oldservername = Branding.serverShortName;
		// Both short names are read before reloadBranding below, so the old names can still be
		// found and replaced in the sender address and the sync mail subject afterwards.
		String oldagentname = Branding.agentShortName;

		if (Files.exists(Paths.get(brandingpath + "/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/brand.nfo", "lib/brand.nfo", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/brand.js", "gui/desktop/resources/brand.js", false);
			FileUtils.copy(brandingpath + "/brand.js", "gui/login/resources/brand.js", false);
		}

		// Server images take priority. When they are missing, the agent images are copied instead,
		// and this fallback is not checked for existence first.
		if (Files.exists(Paths.get(brandingpath + "/server/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/desktop/images", "gui/desktop/resources/images", false);
		} else {
			FileUtils.copy(brandingpath + "/agent/desktop/images", "gui/desktop/resources/images", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/images", "gui/login/resources/images", false);
		} else {
			FileUtils.copy(brandingpath + "/agent/login/images", "gui/login/resources/images", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/agent/desktop/images", "gui/agent/resources/images", false);

		}

		if (Files.exists(Paths.get(brandingpath + "/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/agent/desktop/locale", "gui/agent/resources/locale", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/desktop/locale", "gui/desktop/resources/locale", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/locale", "gui/login/resources/locale", false);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/css", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/css", "gui/login/resources/css", false);
		}

		// reload
		Branding.reloadBranding();

		if (smtpConfig.getSenderAddress().contains(oldservername)) {
			smtpConfig.setSenderAddress(smtpConfig.getSenderAddress().replace(oldservername, Branding.serverShortName));
		}

		if (syncConfig.getSyncMailSubject().contains(oldagentname)) {
			syncConfig.setSyncMailSubject(syncConfig.getSyncMailSubject().replace(oldagentname, Branding.agentShortName));
		}

		// save current
		String configdir = systemConfig.getConfigPath();
		// These three configs are written to disk here, because the name replacements above change
		// only the objects held in memory.
		notificationConfig.save(configdir, true, false);
		smtpConfig.save(configdir, true, true);
		syncConfig.save(configdir, true, false);

		// The archive is deleted only when every step above succeeded. If any step throws, the
		// archive stays in place.
		PathUtils.delete(brandingarchive, false);

	}

	/**
	 * copy branding datas from branding directory to local directory
	 * 
	 * @throws Exception
	 * 
	 * 
	 */
	public static void restoreBrandingSet() throws Exception {

		// read brandingset path
		String brandingpath = systemConfig.getBrandingPath();

		// brand.nfo in the branding path marks a branding set that has been loaded before. Without
		// it, nothing is copied and the branding is not reloaded.
		if (!FileUtils.exists(brandingpath + "/brand.nfo")) {
			return;
		}

		if (Files.exists(Paths.get(brandingpath + "/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/brand.nfo", "lib/brand.nfo", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/brand.js", "gui/desktop/resources/brand.js", true);
			FileUtils.copy(brandingpath + "/brand.js", "gui/login/resources/brand.js", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/desktop/images", "gui/desktop/resources/images", true);
		} else {
			FileUtils.copy(brandingpath + "/agent/desktop/images", "gui/desktop/resources/images", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/images", "gui/login/resources/images", true);
		} else {
			FileUtils.copy(brandingpath + "/agent/login/images", "gui/login/resources/images", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/agent/desktop/images", "gui/agent/resources/images", true);

		}

		if (Files.exists(Paths.get(brandingpath + "/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/agent/desktop/locale", "gui/agent/resources/locale", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/desktop/locale", "gui/desktop/resources/locale", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/locale", "gui/login/resources/locale", true);
		}

		if (Files.exists(Paths.get(brandingpath + "/server/login/css", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(brandingpath + "/server/login/css", "gui/login/resources/css", false);
		}

		// reload
		Branding.reloadBranding();

	}

	/**
	 * get systemConfig
	 * 
	 * @return the systemConfig
	 */
	public synchronized static SystemConfig getSystemConfig() {

		return ConfigManager.systemConfig;

	}

	/**
	 * set systemConfig
	 * 
	 * @param systemConfig
	 *            the systemConfig to set
	 */
	public synchronized static void setSystemConfig(SystemConfig systemConfig) {

		ConfigManager.systemConfig = systemConfig;

	}

	/**
	 * get serverConfig
	 * 
	 * @return the serverConfig
	 */
	public synchronized static ServerConfig getServerConfig() {

		return ConfigManager.serverConfig;

	}

	/**
	 * set serverConfig
	 * 
	 * @param serverConfig
	 *            the serverConfig to set
	 */
	public synchronized static void setServerConfig(ServerConfig serverConfig) {

		ConfigManager.serverConfig = serverConfig;

	}

	/**
	 * get databaseConfig
	 * 
	 * @return the databaseConfig
	 */
	public synchronized static DatabaseConfig getDatabaseConfig() {

		return ConfigManager.databaseConfig;

	}

	/**
	 * set databaseConfig
	 * 
	 * @param databaseConfig
	 *            the databaseConfig to set
	 */
	public synchronized static void setDatabaseConfig(DatabaseConfig databaseConfig) {

		ConfigManager.databaseConfig = databaseConfig;

	}

	/**
	 * get networkConfig
	 * 
	 * @return the networkConfig
	 */
	public synchronized static NetworkConfig getNetworkConfig() {

		return ConfigManager.networkConfig;

	}

	
	/**
	 * get soapInterfaceConfig
	 * 
	 * @return the soapInterfaceConfig
	 */
	public static synchronized SoapInterfaceConfig getSoapInterfaceConfig() {
	
		return ConfigManager.soapInterfaceConfig;
		
	}

	/**
	 * set soapInterfaceConfig
	 * 
	 * @param soapInterfaceConfig the soapInterfaceConfig to set
	 */
	public static synchronized void setSoapInterfaceConfig(SoapInterfaceConfig soapInterfaceConfig) {

		ConfigManager.soapInterfaceConfig = soapInterfaceConfig;
		
	}

	/**
	 * set networkConfig
	 * 
	 * @param networkConfig
	 *            the networkConfig to set
	 * @throws Exception
	 */
	public synchronized static void setNetworkConfig(NetworkConfig networkConfig) throws Exception {

		// restart relevant services
		boolean restartGui = false;

		// Each of the four port settings must be compared with the current config before the field
		// is replaced. A change in any of them triggers a server restart.
		if (networkConfig.isSecureServerPortEnabled() != ConfigManager.networkConfig.isSecureServerPortEnabled()) {
			restartGui = true;
		}

		if (networkConfig.isServerPortEnabled() != ConfigManager.networkConfig.isServerPortEnabled()) {
			restartGui = true;
		}

		if (networkConfig.getServerPort() != ConfigManager.networkConfig.getServerPort()) {
			restartGui = true;
		}

		if (networkConfig.getSecureServerPort() != ConfigManager.networkConfig.getSecureServerPort()) {
			restartGui = true;
		}

		// copy config
		ConfigManager.networkConfig = networkConfig;

		// restart server if port settings changed
		if (restartGui) {
			// The restart runs on its own thread after a one second pause, so this synchronized
			// setter returns before restartServer is called. Any failure during the pause or the
			// restart is ignored.
			Executors.newSingleThreadExecutor().submit(new Thread() {

				@Override
				public void run() {

					try {
						Thread.sleep(1000);
						ServerBackendService.getInstance().restartServer();
					} catch (Exception ignore1) {
					}
				}

			});
		}

	}

	/**
	 * get updateConfig
	 * 
	 * @return the updateConfig
	 */
	public synchronized static UpdateConfig getUpdateConfig() {

		return ConfigManager.updateConfig;

	}

	/**
	 * set updateConfig
	 * 
	 * @param updateConfig
	 *            the updateConfig to set
	 * @throws Exception
	 */
	public synchronized static void setUpdateConfig(UpdateConfig updateConfig) throws Exception {

		// restart relevant services
		boolean restartUpdateCheck = false;

		// Only a change of the auto update flag causes rescheduling. The flag must be compared
		// before the field is replaced.
		if (ConfigManager.updateConfig.isAutoUpdateEnabled() != updateConfig.isAutoUpdateEnabled()) {
			restartUpdateCheck = true;
		}

		ConfigManager.updateConfig = updateConfig;

		// reschedule tasks if something changed on tasks
		if (restartUpdateCheck && ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
			ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
		}

	}

	/**
	 * get backupConfig
	 * 
	 * @return the backupConfig
	 */
	public synchronized static BackupConfig getBackupConfig() {

		return ConfigManager.backupConfig;

	}

	/**
	 * set backupConfig
	 * 
	 * @param backupConfig
	 *            the backupConfig to set
	 * @throws Exception
	 */
	public synchronized static void setBackupConfig(BackupConfig backupConfig) throws Exception {

		// restart relevant services
		boolean restartAutoBackup = false;

		// The backup job is updated before the config is swapped. An interval of 0 disables the
		// automatic backup, and any other value enables it.
		if (ConfigManager.backupConfig.getBackupInterval() != backupConfig.getBackupInterval()) {
			restartAutoBackup = true;
			RegularyJobs.autoBackup.setTaskIntervalConfig(backupConfig.getAutoBackupIntervalConfig());
			RegularyJobs.autoBackup.setEnabled(backupConfig.getBackupInterval() != 0);
		}

		ConfigManager.backupConfig = backupConfig;

		// reschedule tasks if something changed on tasks
		if (restartAutoBackup && ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
			ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
		}

	}

	/**
	 * get smtpConfig
	 * 
	 * @return the smtpConfig
	 */
	public synchronized static SmtpConfig getSmtpConfig() {

		return ConfigManager.smtpConfig;

	}

	/**
	 * set smtpConfig
	 * 
	 * @param smtpConfig
	 *            the smtpConfig to set
	 */
	public synchronized static void setSmtpConfig(SmtpConfig smtpConfig) {

		ConfigManager.smtpConfig = smtpConfig;

	}

	/**
	 * get syncConfig
	 * 
	 * @return the syncConfig
	 */
	public synchronized static SyncConfig getSyncConfig() {

		return ConfigManager.syncConfig;

	}

	/**
	 * set syncConfig
	 * 
	 * @param syncConfig
	 *            the syncConfig to set
	 * @throws Exception
	 */
	public synchronized static void setSyncConfig(SyncConfig syncConfig) throws Exception {

		// restart relevant services
		boolean rescheduleMailQueue = false;
		boolean rescheduleUpStreamPush = false;
		boolean restartSyncCheck = false;
		boolean restartSyncExecutor = false;

		// The mail queue is switched on whenever its interval config changes. Unlike the upstream
		// push, it has no separate enable flag.
		if (!syncConfig.getMailQueueIntervalConfig().equals(ConfigManager.syncConfig.getMailQueueIntervalConfig())
				|| rescheduleMailQueue) {
			rescheduleMailQueue = true;
			QueueHandler.incomingQueue.setTaskIntervalConfig(syncConfig.getMailQueueIntervalConfig());
			QueueHandler.incomingQueue.setEnabled(true);
		}

		if (!syncConfig.getSyncIntervalConfig().equals(ConfigManager.syncConfig.getSyncIntervalConfig())
				|| syncConfig.isSyncIntervalEnabled() != ConfigManager.syncConfig.isSyncIntervalEnabled()) {
			rescheduleUpStreamPush = true;
			RegularyJobs.upstreamPush.setTaskIntervalConfig(syncConfig.getSyncIntervalConfig());
			RegularyJobs.upstreamPush.setEnabled(syncConfig.isSyncIntervalEnabled());
		}

		if (syncConfig.isWarnAgentNotSyncing() != ConfigManager.syncConfig.isWarnAgentNotSyncing()) {
			restartSyncCheck = true;
			RegularyJobs.syncCheck.setEnabled(syncConfig.isWarnAgentNotSyncing());
		}

		// Only the thread count is compared here. The executor is updated only after the new
		// config has been stored in the field below.
		if (syncConfig.getMaxSyncThreads() != ConfigManager.syncConfig.getMaxSyncThreads()) {
			restartSyncExecutor = true;
		}

		// The field is replaced before any rescheduling or executor update runs, and after the
		// static task settings above have been set from the new config.
		ConfigManager.syncConfig = syncConfig;

		// reschedule tasks if something changed on tasks
		if (rescheduleMailQueue && ScheduleManager.getInstance().getQueueHandler().isStarted()) {
			ScheduleManager.getInstance().getQueueHandler().reScheduleTasks();
		}

		if (rescheduleUpStreamPush && ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
			ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
		}

		if (restartSyncCheck && ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
			ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
		}

		if (restartSyncExecutor) {
			SyncExecutor.getInstance().updateMaxThreads();
		}

	}

	/**
	 * get notificationConfig
	 * 
	 * @return the notificationConfig
	 */
	public synchronized static NotificationConfig getNotificationConfig() {

		return ConfigManager.notificationConfig;

	}

	/**
	 * set notificationConfig
	 * 
	 * @param notificationConfig
	 *            the notificationConfig to set
	 * @throws Exception
	 */
	public synchronized static void setNotificationConfig(NotificationConfig notificationConfig) throws Exception {

		ConfigManager.notificationConfig = notificationConfig;

	}

	/**
	 * get interfaceConfig
	 * 
	 * @return the interfaceConfig
	 */
	public synchronized static InterfaceConfig getInterfaceConfig() {

		return ConfigManager.interfaceConfig;

	}

	/**
	 * set interfaceConfig
	 * 
	 * @param interfaceConfig
	 *            the interfaceConfig to set
	 * 
	 */
	public synchronized static void setInterfaceConfig(InterfaceConfig interfaceConfig) {

		ConfigManager.interfaceConfig = interfaceConfig;

	}

	/**
	 * get registrationConfig
	 * 
	 * @return the registrationConfig
	 */
	public synchronized static RegistrationConfig getRegistrationConfig() {

		return ConfigManager.registrationConfig;

	}

	/**
	 * set registrationConfig
	 * 
	 * @param registrationConfig
	 *            the registrationConfig to set
	 * 
	 */
	public synchronized static void setRegistrationConfig(RegistrationConfig registrationConfig) {

		ConfigManager.registrationConfig = registrationConfig;

	}

	/**
	 * get sdsConfig
	 * 
	 * @return the sdsConfig
	 */
	public synchronized static SDSConfig getSDSConfig() {

		return ConfigManager.sdsConfig;

	}

	/**
	 * set sdsConfig
	 * 
	 * @param sdsConfig
	 *            the sdsConfig to set
	 * 
	 */
	public synchronized static void setSDSConfig(SDSConfig sdsConfig) {

		ConfigManager.sdsConfig = sdsConfig;

	}

	/**
	 * get kfsConfig
	 * 
	 * @return the kfsConfig
	 */
	public synchronized static KFSConfig getKFSConfig() {

		return ConfigManager.kfsConfig;

	}

	/**
	 * set kfsConfig
	 * 
	 * @param kfsConfig
	 *            the kfsConfig to set
	 * 
	 */
	public synchronized static void setKFSConfig(KFSConfig kfsConfig) {

		ConfigManager.kfsConfig = kfsConfig;

	}

	/**
	 * get ersConfig
	 * 
	 * @return the ersConfig
	 */
	public synchronized static ERSConfig getERSConfig() {

		return ConfigManager.ersConfig;

	}

	/**
	 * set ersConfig
	 * 
	 * @param ersConfig
	 *            the ersConfig to set
	 * 
	 */
	public synchronized static void setERSConfig(ERSConfig ersConfig) {

		ConfigManager.ersConfig = ersConfig;

	}

	/**
	 * Restore all customized templates from the custom template path
	 * 
	 * 
	 * @throws IOException
	 */
	public static void restoreCustomTpls() throws IOException {
		restoreCustomTpls(null);
	}

	/**
	 * Load template set from archive
	 * 
	 * 
	 * @param exportpath
	 *            path for archive extraction
	 * @param filename
	 *            absolute filename to template archive
	 * @throws Exception
	 */
	public static void loadTemplates(String exportpath, String filename) throws Exception {

		String tempExportDir = "";

		try {

			// logging
			LogManager.logger.getLog().info("Start loading templates  ...");

			// unzipDir
			tempExportDir = Files.createTempDirectory(Paths.get(exportpath), "templateExport").toAbsolutePath().toString();
			// The archive is unpacked into a new, uniquely named folder under exportpath, so files
			// from a concurrent or earlier load cannot mix in.
			ZipUtils.unzipArchive(filename, tempExportDir, true);

			// copy templates
			if (!Files.exists(Paths.get(tempExportDir + "/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
				// The archive must have a customtpls folder at its top level, as exportTemplates
				// writes it. Without that folder, loading fails before anything in the custom tpl
				// path is touched.
				throw new Exception("Path /customtpls not found in template archive.");
			}

			// The existing template files in each target folder are deleted before copying. File
			// times are not kept here, unlike in the export.
			copyTemplates(tempExportDir + "/customtpls", systemConfig.getCustomTplPath(), false, true);

			// extract templatesets
			restoreCustomTpls(systemConfig.getCustomTplPath());

			// logging
			LogManager.logger.getLog().info("Finished loading templates ...");

		} finally {

			// The uploaded archive and the extraction folder are deleted whether the load succeeds
			// or fails.
			PathUtils.delete(filename, false);
			PathUtils.delete(tempExportDir, true);

		}

	}

	/**
	 * Export template set to archive
	 * 
	 * @param exportpath
	 *            absolute path to directory
	 * @param filename
	 *            name of resulting zip file
	 * @throws Exception
	 */
	public static void exportTemplates(String exportpath, String filename) throws Exception {

		String tempExportDir = "";

		try {

			// logging
			LogManager.logger.getLog().info("Start exporting templates  ...");

			// create tempdir
			tempExportDir = Files.createTempDirectory(Paths.get(exportpath), "templateExport").toAbsolutePath().toString();

			// copy templates
			if (Files.exists(Paths.get(systemConfig.getTemplatePath(), ""), LinkOption.NOFOLLOW_LINKS)) {
				// File times are kept in the export, and neither template folder is cleaned
				// because the temp target starts empty.
				copyTemplates(systemConfig.getTemplatePath(), tempExportDir + "/templates", true, false);
			}

			// copy customtpls
			if (Files.exists(Paths.get(systemConfig.getCustomTplPath(), ""), LinkOption.NOFOLLOW_LINKS)) {
				copyTemplates(systemConfig.getCustomTplPath(), tempExportDir + "/customtpls", true, false);
			}

			// create zip
			ZipUtils.zipDir(Paths.get(exportpath, filename).toString(), tempExportDir, true);

			// logging
			LogManager.logger.getLog().info("Finished exporting templates ...");

		} finally {

			PathUtils.delete(tempExportDir, true);

		}

	}

	/**
	 * Copy template files to target dir
	 * 
	 * Copy is done recursively, optionally keeping the file time
	 * 
	 * @param sourcePath
	 *            absolute path to source dir
	 * @param targetPath
	 *            absolute path to target dir
	 * @throws IOException
	 */
	private static void copyTemplates(String sourcePath, String targetPath, boolean keepTime, boolean cleanBeforeCopy)
			throws IOException {

		File sourcefolder = new File(sourcePath);
		File targetfolder = new File(targetPath);

		// create missing dirs
		if (!Files.exists(Paths.get(targetPath, ""), LinkOption.NOFOLLOW_LINKS)) {

			// The target folder is created when missing. Only an existing folder is cleaned.
			PathUtils.createDirectory(targetPath);

		} else {

			// clean existing dir
			if (cleanBeforeCopy) {
				cleanTemplates(targetPath);
			}

		}

		// set filter
		FileFilter filter = new FileFilter() {
			// Directories are accepted so the walk can recurse. Among plain files, only xml, xls
			// and html files are treated as templates.
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}

				return false;
			}
		};

		// loop through source dir
		for (File path : sourcefolder.listFiles(filter)) {
			if (path.isFile()) {
				// The target file name is the source name with the source folder prefix swapped
				// for the target folder. For example, with source /x/customtpls and target /y/tpl,
				// /x/customtpls/de/m.xml becomes /y/tpl/de/m.xml.
				FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath()
						.replace(sourcefolder.getAbsolutePath(), targetfolder.getAbsolutePath()), keepTime);
			}

			if (path.isDirectory()) {
				// Subfolders are copied under the same rules, so cleanBeforeCopy also clears the
				// template files of each target subfolder before its copy.
				copyTemplates(path.getAbsolutePath(), path.getAbsolutePath().replace(sourcefolder.getAbsolutePath(),
						targetfolder.getAbsolutePath()), keepTime, cleanBeforeCopy);
			}
		}

	}

	/**
	 * Clean target dir of all template files
	 * 
	 * Only files directly inside the target dir are deleted
	 * 
	 * @param targetPath
	 *            absolute path to target dir
	 * @throws IOException
	 */
	private static void cleanTemplates(String targetPath) throws IOException {

		File sourcefolder = new File(targetPath);

		// set filter
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}

				return false;

			}
		};

		// loop through source dir
		for (File path : sourcefolder.listFiles(filter)) {

			if (path.isFile()) {
				FileUtils.delete(path);
			}

		}

	}

	/**
	 * Copy all customized templates recursively into the template path
	 * 
	 * 
	 * @param startpath
	 *            absolute path to search for template files, defaults to the custom tpl path
	 * @throws IOException
	 */
	public static void restoreCustomTpls(String startpath) throws IOException {

		// Null or empty means the walk starts at the root of the custom tpl path. Recursive calls
		// always pass an absolute subfolder path.
		if (StringUtils.isNullOrEmpty(startpath)) {
			startpath = systemConfig.getCustomTplPath();
		}

		File folder = new File(startpath);

		// set filter
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				}

				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}

				return false;

			}
		};

		// loop through source dir
		for (File path : folder.listFiles(filter)) {

			if (path.isFile()) {

				// The target name is made by swapping the custom tpl path for the template path
				// inside the absolute file name, so startpath has to lie under the custom tpl path
				// as that string is written. For example, with custom tpl path /srv/customtpls and
				// template path /srv/templates, /srv/customtpls/mail/a.html is copied to
				// /srv/templates/mail/a.html.
				FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath().replace(systemConfig.getCustomTplPath(),
						systemConfig.getTemplatePath()), true);

			}

			if (path.isDirectory()) {
				// The walk goes down one subfolder at a time, and each call recomputes its targets
				// from the two configured roots.
				restoreCustomTpls(path.getAbsolutePath());
			}

		}

	}

}
