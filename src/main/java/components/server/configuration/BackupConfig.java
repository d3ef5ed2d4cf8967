/*
 * Holds the server's backup settings: three flags choose whether the database, the configuration
 * and the agent data are backed up. All three are on by default, and a new config points at the
 * system backup directory as a FILE URL. Accessors synchronize on the instance. Helpers build a
 * change list against an earlier copy, merge concurrent changes, and produce a copy for display
 * with the password masked.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.backup.BackupTargetConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class BackupConfig extends BackupTargetConfig {
	
	@Override
	protected int currentVersion () {
		return 1;
	}

	@ObjectPropertyChange
	private boolean backupDatabase;
	@ObjectPropertyChange
	private boolean backupConfig;
	@ObjectPropertyChange
	private boolean backupAgents;
	
	/**
	 * Every flag starts true. The public constructor chains here before setting the path.
	 */
	private BackupConfig() {
		backupDatabase = true;
		backupConfig = true;
		backupAgents = true;
	}
	
	public BackupConfig(SystemConfig systemConfig) throws MalformedURLException {
		this();
		this.setBackupUncPath("FILE:///" + systemConfig.getBackupPath().replace("\\", "/"));
	}

 	public synchronized boolean isBackupDatabase() {
		return backupDatabase;
	}

	public synchronized void setBackupDatabase(boolean backupDatabase) {
		this.backupDatabase = backupDatabase;
	}

	public synchronized boolean isBackupConfig() {
		return backupConfig;
	}

	public synchronized void setBackupConfig(boolean backupConfig) {
		this.backupConfig = backupConfig;
	}

	public synchronized boolean isBackupAgents() {
		return backupAgents;
	}

	public synchronized void setBackupAgents(boolean backupAgents) {
		this.backupAgents = backupAgents;
	}
	
	/**
	 * Compares origConfig with this instance and records the changes under userId; the first
	 * argument is passed as null.
	 */
	public ObjectChangesList buildChangesList(BackupConfig origConfig, String userId) 
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);
		return changes;
	}
	
	/**
	 * Merges the latest "BackupConfig" changes from both lists into this instance, using
	 * origConfig as the base, and returns this.
	 */
	public BackupConfig syncPropertyChanges(BackupConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) 
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "BackupConfig"), 
				this, changedChangeList.getMaxChanges(null, "BackupConfig"));
		return this;
	}
	
	/**
	 * The JSON round trip creates a separate instance, so masking the password does not touch this
	 * config. Because the method is synchronized, the copy sees no half-applied setter call.
	 */
	public synchronized BackupConfig buildGuiClone() throws JSONStreamException, IOException {
		String json = JSONMapper.toJSON(this);
		BackupConfig obj = (BackupConfig) JSONMapper.fromJSON(json, BackupConfig.class);
		// A null or empty password is left as it is. Otherwise it is replaced by a fixed mask, so
		// the GUI can tell whether a password is set without seeing it.
		if (!StringUtils.isNullOrEmpty(obj.getBackupPassword())) {
			obj.setBackupPassword("############");
		}
		return obj;
 	}
	
}
