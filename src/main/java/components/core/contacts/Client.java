package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.objectchanges.ObjectChangesList;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The dealer running this server (or an agent's dealer) with the logins of its users.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client extends Contact {

	public UserLoginList logins = new UserLoginList();

	public Client() {
		this.contactType = ContactTypes.Client.getValue();
	}

	/** Takes the dealer's number, name and address from other. */
	public void fillFrom(Client other) {
		this.contactNo = other.contactNo;
		this.company = other.company;
		this.name1 = other.name1;
		this.name2 = other.name2;
		this.street = other.street;
		this.postalCode = other.postalCode;
		this.city = other.city;
		if (StringUtils.isNullOrEmpty(this.mail))
			this.mail = other.mail;
		updateTimestamp();
	}

	public boolean needsSync(boolean force, ObjectChangesList changes, Date lastSync) {
		return SyncList.needsSync("Client", null, recordTimestamp, force, changes, lastSync);
	}

	/**
	 * Keeps in this (received) client the values that were changed on orig's side later. True
	 * when a value was taken from orig.
	 */
	public boolean syncPropertyChanges(Client orig, ObjectChangesList origChanges, ObjectChangesList changes) throws IllegalAccessException {
		return SyncList.syncPropertyChanges(orig, origChanges, this, changes, "Client", null);
	}
}
