package components.server.schedulers.tasks;

import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.server.backup.ServerBackup;
import components.server.manager.ConfigManager;
import components.server.update.UpdateUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Scheduled backup task. It is enabled only when a backup interval is configured, and each run
 * writes into its own temporary data directory.
 */
public class AutoBackup extends Task {

	public AutoBackup(String name) {		
		super(name);
		// Set the desired start time for the backup to be run
		ConfigManager.getBackupConfig().setRunHour(20);
		// Get the interval configuration for the backup to run
		setTaskIntervalConfig(ConfigManager.getBackupConfig().getAutoBackupIntervalConfig());
		// Only enabled when a backup interval is configured
		setEnabled(ConfigManager.getBackupConfig().getBackupInterval() != 0);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see components.common.scheduler.Task#runTask()
	 */
	@Override
	public boolean runTask() {
		try {
			// A run that finds the lock already held is skipped and still reports success.
			if (!getTaskLock().tryLock())
				return true;
			// Rechecked here because setEnabled read the interval only once, at construction.
			if (ConfigManager.getBackupConfig().getBackupInterval() != 0) {
				String dataPath = Files.createTempDirectory(Paths.get(ConfigManager.getSystemConfig().getTempPath()), "backupdata").toAbsolutePath().toString();
				UpdateUtil.getBackupService();
				ServerBackup backup = new ServerBackup(ConfigManager.getBackupConfig(), dataPath);
				backup.runBackup();
				PathUtils.delete(dataPath, true);
			}

		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		} finally {
			// The finally block also runs after the skipped-lock return, so only the owner
			// unlocks.
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		return true;
	}

}
