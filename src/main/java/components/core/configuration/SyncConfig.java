package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;
import components.core.sync.SyncModes;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How an agent syncs with its server: the mode (a SyncModes value), the server to post to and
 * its login, and the mail address the agent receives sync mails at.
 */
@XmlRootElement
public class SyncConfig extends AgentConfigBase {
	@ObjectPropertyChange
	private int syncMode = SyncModes.disabled.getValue();
	@ObjectPropertyChange
	private String syncServerURL = "";
	@ObjectPropertyChange
	private int syncServerPort = 443;
	@ObjectPropertyChange
	private String syncServerLoginName = "";
	@ObjectPropertyChange
	private String syncServerLoginPasswd = "";
	@ObjectPropertyChange
	private int syncServerTimeout = 5000;
	@ObjectPropertyChange
	private boolean syncBidiEnabled;
	@ObjectPropertyChange
	private boolean disableEncrypt;
	@ObjectPropertyChange
	private boolean serverBrandDownload;
	@ObjectPropertyChange
	private boolean serverAgentLicensing;
	@ObjectPropertyChange
	private String syncReceiveMailAddress = "";

	@Override
	protected int currentVersion() {
		return 0;
	}

	@Override
	protected void codeSecrets(boolean encode) throws Exception {
		syncServerLoginPasswd = encode ? encodePassword(syncServerLoginPasswd) : decodePassword(syncServerLoginPasswd);
	}

	public synchronized int getSyncMode() {
		return syncMode;
	}

	public synchronized void setSyncMode(int syncMode) {
		this.syncMode = syncMode;
	}

	public synchronized String getSyncServerURL() {
		return syncServerURL;
	}

	public synchronized void setSyncServerURL(String syncServerURL) {
		this.syncServerURL = syncServerURL;
	}

	public synchronized int getSyncServerPort() {
		return syncServerPort;
	}

	public synchronized void setSyncServerPort(int syncServerPort) {
		this.syncServerPort = syncServerPort;
	}

	public synchronized String getSyncServerLoginName() {
		return syncServerLoginName;
	}

	public synchronized void setSyncServerLoginName(String syncServerLoginName) {
		this.syncServerLoginName = syncServerLoginName;
	}

	public synchronized String getSyncServerLoginPasswd() {
		return syncServerLoginPasswd;
	}

	public synchronized void setSyncServerLoginPasswd(String syncServerLoginPasswd) {
		this.syncServerLoginPasswd = syncServerLoginPasswd;
	}

	/** Milliseconds. */
	public synchronized int getSyncServerTimeout() {
		return syncServerTimeout;
	}

	public synchronized void setSyncServerTimeout(int syncServerTimeout) {
		this.syncServerTimeout = syncServerTimeout;
	}

	/** Bidirectional: the server also sends changes back to the agent. */
	public synchronized boolean isSyncBidiEnabled() {
		return syncBidiEnabled;
	}

	public synchronized void setSyncBidiEnabled(boolean syncBidiEnabled) {
		this.syncBidiEnabled = syncBidiEnabled;
	}

	/** The sync data goes unencrypted (HTTP and mail modes; HTTPS never encrypts it). */
	public synchronized boolean isDisableEncrypt() {
		return disableEncrypt;
	}

	/** The agent takes its branding from the server. */
	public synchronized boolean isServerBrandDownload() {
		return serverBrandDownload;
	}

	/** The agent's licences are managed by the server. */
	public synchronized boolean isServerAgentLicensing() {
		return serverAgentLicensing;
	}

	public synchronized String getSyncReceiveMailAddress() {
		return syncReceiveMailAddress;
	}
}
