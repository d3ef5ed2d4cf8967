/*
 * Holds an agent's licence key list and two validity flags as a JAXB root element, so the whole
 * object can be written and read as XML. Every accessor is synchronized on the instance, so
 * changes made by one thread are seen by others.
 */
package components.agent.handler;

import components.base.license.LicenseKeyList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The licence keys of one agent with their validity flags, stored in the agent's config folder.
 */
@XmlRootElement
public class AgentLicenses {
	private LicenseKeyList licenses = new LicenseKeyList();
	private boolean invalid = false;
	private boolean supportInvalid = false;

	public synchronized LicenseKeyList getLicenses() {
		return licenses;
	}

	public synchronized void setLicenses(LicenseKeyList licenses) {
		this.licenses = licenses;
	}

	public synchronized boolean isInvalid() {
		return invalid;
	}

	public synchronized void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public synchronized boolean isSupportInvalid() {
		return supportInvalid;
	}

	public synchronized void setSupportInvalid(boolean supportInvalid) {
		this.supportInvalid = supportInvalid;
	}
}
