package components.common.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Where and how often backups go: the target (a folder, "FILE:///..." URL or UNC path), the
 * number of archives kept per kind, its password and the interval (BackupIntervalEnum).
 */
public abstract class BackupTargetConfig extends ConfigBase {
	@ObjectPropertyChange
	private String backupUncPath = "";
	@ObjectPropertyChange
	private int backupsToKeep = 7;
	@ObjectPropertyChange
	private String backupPassword = "";
	@ObjectPropertyChange
	private int backupInterval = BackupIntervalEnum.none.getValue();
	/** Hour of the day the automatic backup runs (set by the task, not stored). */
	private transient int runHour = 20;

	public synchronized String getBackupUncPath() {
		return backupUncPath;
	}

	public synchronized void setBackupUncPath(String backupUncPath) {
		this.backupUncPath = backupUncPath;
	}

	public synchronized int getBackupsToKeep() {
		return backupsToKeep;
	}

	public synchronized void setBackupsToKeep(int backupsToKeep) {
		this.backupsToKeep = backupsToKeep;
	}

	public synchronized String getBackupPassword() {
		return backupPassword;
	}

	public synchronized void setBackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}

	public synchronized int getBackupInterval() {
		return backupInterval;
	}

	public synchronized void setBackupInterval(int backupInterval) {
		this.backupInterval = backupInterval;
	}

	public synchronized void setRunHour(int runHour) {
		this.runHour = runHour;
	}

	/** Runs once at runHour every 1, 7 or 30 days as the interval says. */
	@XmlTransient
	@JsonIgnore
	public synchronized TaskIntervalConfig getAutoBackupIntervalConfig() {
		int days;
		switch (BackupIntervalEnum.get(backupInterval)) {
		case weekly:
			days = 7;
			break;
		case monthly:
			days = 30;
			break;
		default:
			days = 1;
			break;
		}
		TaskIntervalConfig config = new TaskIntervalConfig(IntervalUnitEnum.Day, days, true);
		config.setHours(false);
		config.setHour(Math.max(0, Math.min(23, runHour)), true);
		return config;
	}
}
