/*
 * Builds backup archives of the server database, configuration, notification data and agent data,
 * uploads them to the configured storage target, and removes old archives by name prefix.
 * runBackup uses a static flag to choose one of two routines. Each routine first expands a $SID
 * placeholder in the target path, runs at minimum thread priority, and uploads and deletes local
 * sources only when at least one archive was produced. It then cleans old archives for a list of
 * prefixes. runBackup2 also backs up each agent, sends chat notifications on failure for one
 * storage prefix, and restores the path and priority in a finally block.
 */
package components.server.backup;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.backup.BackupUtil;
import components.server.agentdata.Agent;
import components.server.configuration.BackupConfig;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ServerBackup extends BackupUtil {
	
	/**
	 * Public, static and not final, so any code can switch all instances between the two routines
	 * at run time.
	 */
	public static boolean useMethod2 = true;

	/**
	 * The methods below cast getTargetConfig() back to BackupConfig, so the config given here is
	 * the one they read and modify.
	 */
	public ServerBackup(BackupConfig backupConfig, String archivePath) {
		super(backupConfig, archivePath);
	}
	
	public void runBackup() throws Exception {
		if (useMethod2) {
			runBackup2();
		} else {
			runBackup1();
		}
	}
	
	public void runBackup1() throws Exception {
		BackupConfig backupConfig = (BackupConfig) getTargetConfig();
		// Replaces "/$SID" with "/" + contactNo + "_" + serverId. For example, contactNo 1234 and
		// serverId S1 turn ".../base/$SID" into ".../base/1234_S1". This changes the shared config
		// object itself.
		if (backupConfig.getBackupUncPath().contains("/$SID")) {
			backupConfig.setBackupUncPath(
					backupConfig.getBackupUncPath().replace("/$SID", 
					"/" + ContactManager.getInstance().getClient().contactNo + "_" +
					ConfigManager.getServerConfig().getServerId()));
		}
		// Lowers the thread's priority while archives are built; it is set back to NORM_PRIORITY
		// at the end of the method.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		boolean backupsDone = false;
		LogManager.logger.getLog().info("Running Server DataBackup");
		if (backupConfig.isBackupDatabase() && 
			StoreManager.getInstance().getStore().getDataStore().supportsBackup) {
			LogManager.logger.getLog().info("--> Running Server Database Backup");
			// The yyyyMMdd_HHmmss timestamp makes each archive name unique per second while
			// keeping the fixed prefix that cleanArchives matches.
			java.text.DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String archive = "serverDB_" + format.format(new java.util.Date()) + ".tgz";
			// The data store writes the archive directly to the full archive path, so only the
			// file name is registered with addArchive afterwards.
			StoreManager.getInstance().getStore().getDataStore().
								backupDatabase(getArchivePath() + "/" + archive);
			addArchive(archive);
			LogManager.logger.getLog().info("--> Server Database Backup generated");
			backupsDone = true;
		}
		if (backupConfig.isBackupConfig()) {
			LogManager.logger.getLog().info("--> Running Server Config Backup");
			buildArchive("serverConfig_", ConfigManager.getSystemConfig().getConfigPath());
			LogManager.logger.getLog().info("--> Server Config Backup generated");
			backupsDone = true;
		}
		if (backupConfig.isBackupAgents()) {
			LogManager.logger.getLog().info("--> Running Agents Backup");
			buildArchive("agents_", ConfigManager.getSystemConfig().getAgentDataPath());
			LogManager.logger.getLog().info("--> Agents Backup generated");
			backupsDone = true;
		}
		// Uploading and deleting local sources only happen when at least one archive was built.
		// Old remote archives are cleaned in every case.
		if (backupsDone) {
			uploadArchives();
			LogManager.logger.getLog().info("--> Backup Archives uploaded");
			cleanArchiveSources();
		}
		// This routine cleans only these three fixed prefixes.
		List<String> archivePrefixes = new ArrayList<String>();
		archivePrefixes.add("serverDB_");
		archivePrefixes.add("serverConfig_");
		archivePrefixes.add("agents_");
		cleanArchives(archivePrefixes);
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		LogManager.logger.getLog().info("Finished Server DataBackup");
	}	

	
	/**
	 * Removes leftover agents_ archives from the first routine, using the same $SID expansion as
	 * the backup runs.
	 */
	public void cleanBackup1() throws Exception {
		BackupConfig backupConfig = (BackupConfig) getTargetConfig();
		int oldState = backupConfig.getBackupsToKeep();
		String origUnc = backupConfig.getBackupUncPath();
		if (backupConfig.getBackupUncPath().contains("/$SID")) {
			backupConfig.setBackupUncPath(
					backupConfig.getBackupUncPath().replace("/$SID", 
					"/" + ContactManager.getInstance().getClient().contactNo + "_" +
					ConfigManager.getServerConfig().getServerId()));
		}
		LogManager.logger.getLog().info("Cleaning old Type 1 Server DataBackup");
		List<String> archivePrefixes = new ArrayList<String>();
		archivePrefixes.add("agents_");
		// The retention count is dropped to 1 only for this cleanArchives call. Afterwards the
		// count and the unexpanded path are restored, so the shared config goes back to its
		// earlier values.
		backupConfig.setBackupsToKeep(1);
		cleanArchives(archivePrefixes);
		backupConfig.setBackupsToKeep(oldState);
		backupConfig.setBackupUncPath(origUnc);
		LogManager.logger.getLog().info("Finished Cleaning old Type 1 Server DataBackup");
	}

	
	
	public void runBackup2() throws Exception {
		BackupConfig backupConfig = (BackupConfig) getTargetConfig();
		String origUnc = backupConfig.getBackupUncPath();
		try {
			if (backupConfig.getBackupUncPath().contains("/$SID")) {
				backupConfig.setBackupUncPath(
						backupConfig.getBackupUncPath().replace("/$SID", 
						"/" + ContactManager.getInstance().getClient().contactNo + "_" +
						ConfigManager.getServerConfig().getServerId()));
			}
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			boolean backupsDone = false;
			// This list starts with the three server prefixes. Per-agent prefixes are added below
			// only for archives actually produced in this run, and the list then drives
			// cleanArchives.
			List<String> archivePrefixes = new ArrayList<String>();
			archivePrefixes.add("serverDB_");
			archivePrefixes.add("serverConfig_");
			archivePrefixes.add("serverNotifications_");
			LogManager.logger.getLog().info("Running Server DataBackup");
			if (backupConfig.isBackupDatabase() && 
				StoreManager.getInstance().getStore().getDataStore().supportsBackup) {
				LogManager.logger.getLog().info("--> Running Server Database Backup");
				java.text.DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// Unlike the first routine, the archive is a zip. The archive directory, the file
				// name and the base path "hsql/" are passed separately.
				String archive = "serverDB_" + format.format(new java.util.Date()) + ".zip";
				StoreManager.getInstance().getStore().getDataStore().
									backupDatabase(getArchivePath(), archive, "hsql/");
				addArchive(archive);
				LogManager.logger.getLog().info("--> Server Database Backup generated");
				backupsDone = true;
			}
			// The config flag covers two archives: the configuration directory and the
			// notification directory.
			if (backupConfig.isBackupConfig()) {
				LogManager.logger.getLog().info("--> Running Server Config Backup");
				buildArchive("serverConfig_", ConfigManager.getSystemConfig().getConfigPath());
				LogManager.logger.getLog().info("--> Server Config Backup generated");
				LogManager.logger.getLog().info("--> Running Server Notifications Backup");
				buildArchive("serverNotifications_", ConfigManager.getSystemConfig().getNotificationPath());
				LogManager.logger.getLog().info("--> Server Notifications Backup generated");
				backupsDone = true;
			}
			if (backupConfig.isBackupAgents()) {
				LogManager.logger.getLog().info("--> Running Agents Backup");
				java.text.DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// Iterates over an array copy of the agent collection instead of the collection
				// itself.
				for (Agent agent : ServerManager.getInstance().getAgents().toArray(new Agent[ServerManager.getInstance().getAgents().size()])) {
					// Agents flagged with dbFail are skipped entirely: neither a database archive
					// nor a config archive is built for them.
					if (!agent.dbFail) {
						LogManager.logger.getLog().info("---> Generating Backup for Agent: " + agent.agentId);
						// Failures are handled per agent. An error is logged and handled, the loop
						// moves on to the next agent, and backupsDone is still set afterwards.
						try {
							String archive = "agentDB_" + agent.agentId + "_" + format.format(new java.util.Date()) + ".zip";
							String basePath = agent.agentId;
							// The database archive and its prefix are added only when the agent's
							// store supports backup. The config archive below is built either way.
							if (agent.getAgentHandler().getStoreHandler().getStore().getDataStore().supportsBackup) {
								agent.getAgentHandler().getStoreHandler().getStore().getDataStore().
								backupDatabase(getArchivePath(), archive, basePath);
								addArchive(archive);
								archivePrefixes.add("agentDB_" + agent.agentId + "_");
							}
							String[] excludes = {"hsql"};
							// Archives the agent's entry under the agent data path and excludes
							// "hsql".
							buildArchive("agentConfig_" + agent.agentId + "_", ConfigManager.getSystemConfig().getAgentDataPath(), agent.agentId, excludes);
							archivePrefixes.add("agentConfig_" + agent.agentId + "_");
							LogManager.logger.getLog().info("---> Finished Backup for Agent: " + agent.agentId);
						} catch (Exception e) {
							LogManager.logger.getLog().severe("---> Failed to create Backup for Agent: " + agent.agentId);
							ErrorHandler.handleException(e);
						}
					}
				}
				LogManager.logger.getLog().info("--> Agents Backup generated");
				backupsDone = true;
			}
			// If uploading or cleaning fails, the error is logged, possibly reported, and
			// rethrown. The finally block still restores the path and priority.
			try {
				if (backupsDone) {
					uploadArchives();
					LogManager.logger.getLog().info("--> Backup Archives uploaded");
					cleanArchiveSources();
				}
				cleanArchives(archivePrefixes);
				LogManager.logger.getLog().info("Finished Server DataBackup");
			} catch (Exception e) {
				LogManager.logger.getLog().severe("---> Failed to Upload Backups to storage target");
				// This check runs against the already expanded path, so only targets under this
				// one SFTP prefix trigger a chat notification.
				if (backupConfig.getBackupUncPath().startsWith("sftp://sftp.hidrive.ionos.com/SCBACKUP")) {
					BackupChatHooks hook = new BackupChatHooks();
					StringWriter sw = new StringWriter();
					// Captures the full stack trace as a string for the notification card.
					e.printStackTrace(new PrintWriter(sw));
					hook.sendBackupFailed(ConfigManager.getServerConfig().getServerId(), 
							ContactManager.getInstance().getClientSafe(), 
								e.getMessage(), sw.toString());
				}
				throw e;
			}
			// A second cleaning pass that runs only when archives were produced. Its failures are
			// reported with the cleanup-specific card and rethrown.
			try {
				if (backupsDone) {
					LogManager.logger.getLog().info("Running Server DataBackup cleaning");
					cleanArchives(archivePrefixes);
					LogManager.logger.getLog().info("Finished Server DataBackup cleaning");
				}
			} catch (Exception e) {
				LogManager.logger.getLog().severe("---> Failed to clean old Backups on storage target");
				if (backupConfig.getBackupUncPath().startsWith("sftp://sftp.hidrive.ionos.com/SCBACKUP")) {
					BackupChatHooks hook = new BackupChatHooks();
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					hook.sendBackupCleanFailed(ConfigManager.getServerConfig().getServerId(), 
							ContactManager.getInstance().getClientSafe(), 
								e.getMessage(), sw.toString());
				}
				throw e;
			}
		} finally {
			// Puts back the path template containing $SID, so the shared config does not keep this
			// server's expanded path. It also returns the thread to normal priority.
			backupConfig.setBackupUncPath(origUnc);
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
	}	

}
