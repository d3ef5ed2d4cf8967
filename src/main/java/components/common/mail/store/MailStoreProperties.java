/*
 * Holds the incoming mail settings as a plain object that JAXB and Jackson fill field by field,
 * ignoring unknown JSON properties; each field is marked with @ObjectPropertyChange. All accessors
 * are synchronized on the instance, and only the password and the client secret have setters.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Where incoming mail is read: store type (MailStoreTypes), server, login and folder. The OAuth2
 * types log in with a token fetched from tokenUrl ("{tenant}" is replaced by the tenant id).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MailStoreProperties {
	/**
	 * A MailStoreTypes value; MailStoreTypes.get turns an unknown number into POP3.
	 */
	@ObjectPropertyChange
	private int mailStoreType = MailStoreTypes.POP3.getValue();
	@ObjectPropertyChange
	private String mailStoreServer = "";
	/** 0 = the protocol's default port. */
	@ObjectPropertyChange
	private int mailStorePort = 0;
	@ObjectPropertyChange
	private String mailStoreUser = "";
	/**
	 * Not used by the OAuth2 types, where MailStore.connect logs in with a fetched token instead.
	 */
	@ObjectPropertyChange
	private String mailStorePasswd = "";
	/**
	 * MailStore.connect treats an empty name as INBOX and opens INBOX for POP3 types whatever is
	 * set here.
	 */
	@ObjectPropertyChange
	private String mailStoreFolder = "INBOX";
	/** Accept any server certificate (self-signed test servers). */
	@ObjectPropertyChange
	private boolean trustAllCertificates = false;
	@ObjectPropertyChange
	private String clientId = "";
	@ObjectPropertyChange
	private String clientSecret = "";
	/**
	 * URL-encoded before it replaces "{tenant}", so "a b" goes in as "a+b".
	 */
	@ObjectPropertyChange
	private String tenantId = "";
	/**
	 * MailUtils.getOAuth2Token throws an IOException when this is empty.
	 */
	@ObjectPropertyChange
	private String tokenUrl = "";
	/**
	 * Sent as the scope of the token request only when not empty.
	 */
	@ObjectPropertyChange
	private String tokenScope = "";

	public synchronized int getMailStoreType() {
		return mailStoreType;
	}

	public synchronized String getMailStoreServer() {
		return mailStoreServer;
	}

	public synchronized int getMailStorePort() {
		return mailStorePort;
	}

	public synchronized String getMailStoreUser() {
		return mailStoreUser;
	}

	public synchronized String getMailStorePasswd() {
		return mailStorePasswd;
	}

	public synchronized void setMailStorePasswd(String mailStorePasswd) {
		this.mailStorePasswd = mailStorePasswd;
	}

	public synchronized String getMailStoreFolder() {
		return mailStoreFolder;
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
