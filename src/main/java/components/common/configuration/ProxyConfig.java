/*
 * Holds the proxy host, port, user and password and persists them through ConfigBase. The password
 * is decoded after a successful read and encoded only while a write runs, so between reads and
 * writes callers see it in plain text.
 */
package components.common.configuration;

import java.io.File;

/**
 * Proxy settings for outgoing HTTP connections; the password is stored encoded.
 */
public abstract class ProxyConfig extends ConfigBase {
	protected String proxyServer = "";
	protected int proxyPort = 8080;
	protected String proxyUser = "";
	protected String proxyPassword = "";
	/** Use the proxy settings of the system. */
	protected boolean proxyUseDefault = true;

	@Override
	protected synchronized boolean read(File file, boolean secure) throws Exception {
		boolean result = super.read(file, secure);
		if (result) {
			// Runs only when a file was read. decodePassword returns a value it cannot decode
			// unchanged, so a file holding a plain password still loads.
			proxyPassword = decodePassword(proxyPassword);
		}
		return result;
	}

	@Override
	protected synchronized void write(File file, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		String plain = proxyPassword;
		// The encoded value must be in the field while super.write marshals this object.
		proxyPassword = encodePassword(plain);
		try {
			super.write(file, secure, updateTimestamp, writeBak);
		} finally {
			// Runs in finally, so a failed write still puts the plain password back in memory.
			proxyPassword = plain;
		}
	}

	public synchronized String getProxyServer() {
		return proxyServer;
	}

	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized String getProxyUser() {
		return proxyUser;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}
}
