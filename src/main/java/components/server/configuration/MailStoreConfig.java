/*
 * Wraps the mail store properties in a versioned configuration object with synchronized accessors.
 * Its check method performs no validation.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.mail.store.MailStoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class MailStoreConfig extends ConfigBase {
	
	@Override
	protected int currentVersion () {
		// Reports version 0 for this configuration type.
		return 0;
	}

	private MailStoreProperties mailStoreProperties;

	public synchronized MailStoreProperties getMailStoreProperties() {
		return mailStoreProperties;
	}

	public synchronized void setMailStoreProperties(MailStoreProperties mailStoreProperties) {
		this.mailStoreProperties = mailStoreProperties;
	}
	
	/**
	 * Always returns true, whatever the properties are, including null.
	 */
	public boolean checkConfig() {
		boolean result = true;
		return result;
	}
	
}
