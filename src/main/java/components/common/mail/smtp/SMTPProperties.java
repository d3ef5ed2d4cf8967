/*
 * Holds the outgoing mail settings as a ConfigBase configuration object that JAXB and Jackson read
 * and write field by field, with each field marked with @ObjectPropertyChange. Every accessor is
 * synchronized on the instance, so reads and the only two setters, for the password and the client
 * secret, share one monitor. When reading, Jackson skips a property named inSerialize and any
 * unknown property.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SMTP server, transport, login and sender. With client id and secret set, the login uses OAuth2
 * (XOAUTH2) with a token fetched from tokenUrl ("{tenant}" is replaced by the tenant id) instead
 * of the password.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(value = { "inSerialize" }, ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SMTPProperties extends ConfigBase {
	@ObjectPropertyChange
	protected String smtpServer = "";
	// 25 is the usual plain SMTP port; nothing here adjusts it when the transport changes.
	@ObjectPropertyChange
	protected int smtpPort = 25;
	// Holds an SMTPTransports value (0 plain, 1 SSL, 2 STARTTLS); SMTPTransports.get maps any
	// other number to plain.
	@ObjectPropertyChange
	protected int smtpTransport = SMTPTransports.plain.getValue();
	@ObjectPropertyChange
	protected boolean smtpAuth = false;
	@ObjectPropertyChange
	protected String smtpUser = "";
	@ObjectPropertyChange
	protected String smtpPasswd = "";
	/** Connect and read timeout in ms. */
	@ObjectPropertyChange
	protected int smtpTimeout = 30000;
	@ObjectPropertyChange
	protected String senderAddress = "";
	@ObjectPropertyChange
	protected String senderName = "";
	/** Accept any server certificate (self-signed test servers). */
	@ObjectPropertyChange
	protected boolean trustAllCertificates = false;
	@ObjectPropertyChange
	protected String clientId = "";
	@ObjectPropertyChange
	protected String clientSecret = "";
	// MailUtils.getOAuth2Token URL-encodes the tenant id before inserting it, so "a b" goes into
	// the URL as "a+b".
	@ObjectPropertyChange
	protected String tenantId = "";
	// MailUtils.getOAuth2Token throws an IOException when this is empty.
	@ObjectPropertyChange
	protected String tokenUrl = "";
	// getOAuth2Token sends it as the scope form field only when it is not empty.
	@ObjectPropertyChange
	protected String tokenScope = "";

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized String getSmtpServer() {
		return smtpServer;
	}

	public synchronized int getSmtpPort() {
		return smtpPort;
	}

	public synchronized int getSmtpTransport() {
		return smtpTransport;
	}

	public synchronized boolean isSmtpAuth() {
		return smtpAuth;
	}

	public synchronized String getSmtpUser() {
		return smtpUser;
	}

	public synchronized String getSmtpPasswd() {
		return smtpPasswd;
	}

	// Password and client secret are the only fields with setters; deserialization fills the rest
	// directly.
	public synchronized void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public synchronized int getSmtpTimeout() {
		return smtpTimeout;
	}

	public synchronized String getSenderAddress() {
		return senderAddress;
	}

	public synchronized String getSenderName() {
		return senderName;
	}

	public synchronized boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public synchronized String getClientId() {
		return clientId;
	}

	public synchronized String getClientSecret() {
		return clientSecret;
	}

	public synchronized void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public synchronized String getTenantId() {
		return tenantId;
	}

	public synchronized String getTokenUrl() {
		return tokenUrl;
	}

	public synchronized String getTokenScope() {
		return tokenScope;
	}
}
