/*
 * Converts sync settings between the core configuration object and an XML transfer form: the
 * constructor copies them out, and toSyncConfig writes them back into a given configuration.
 */
package components.server.backend.soap.objects;

import components.core.sync.SyncModes;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SyncConfig {
	
	public SyncModes		syncMode;
	public String			syncServerURL;
	public int				syncServerPort;
	public String			syncServerLoginName;
	public String			syncServerLoginPasswd;
	public int				syncServerTimeout;
	public boolean			syncBidiEnabled;
	
	/**
	 * The empty constructor lets JAXB build the object before filling the fields.
	 */
	public SyncConfig() {
		
	}
	
	public SyncConfig(components.core.configuration.SyncConfig config) {
		// The stored mode value is turned into a SyncModes constant here and back into its value
		// in toSyncConfig.
		this.syncMode = SyncModes.get(config.getSyncMode());
		this.syncServerURL = config.getSyncServerURL();
		this.syncServerPort = config.getSyncServerPort();
		this.syncServerLoginName = config.getSyncServerLoginName();
		this.syncServerLoginPasswd = config.getSyncServerLoginPasswd();
		this.syncServerTimeout = config.getSyncServerTimeout();
		this.syncBidiEnabled = config.isSyncBidiEnabled();
	}
	
	/**
	 * Overwrites every sync setting of the passed config and returns that same object; syncMode
	 * must be set, since getValue is called on it directly.
	 */
	public components.core.configuration.SyncConfig toSyncConfig(components.core.configuration.SyncConfig config) {
		config.setSyncMode(syncMode.getValue());
		config.setSyncServerURL(syncServerURL);
		config.setSyncServerPort(syncServerPort);
		config.setSyncServerLoginName(syncServerLoginName);
		config.setSyncServerLoginPasswd(syncServerLoginPasswd);
		config.setSyncServerTimeout(syncServerTimeout);
		config.setSyncBidiEnabled(syncBidiEnabled);
		return config;
	}

}
