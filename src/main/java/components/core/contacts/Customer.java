/*
 * A contact of the customer type that carries its own login list; its sync checks hand the type
 * name "Customer" and a null id to the static helpers in SyncList.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.ICustomer;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.objectchanges.ObjectChangesList;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The customer whose devices an agent monitors, with the customer's own logins.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends Contact implements ICustomer {

	public UserLoginList logins = new UserLoginList();

	public Customer() {
		this.contactType = ContactTypes.Customer.getValue();
	}

	/** First address line: the company, else the names. */
	public String getAddressPart1() {
		return fqName();
	}

	/**
	 * True when forced, never synced, stamped after lastSync, or when changes holds entries for
	 * "Customer".
	 */
	public boolean needsSync(boolean force, ObjectChangesList changes, Date lastSync) {
		return SyncList.needsSync("Customer", null, recordTimestamp, force, changes, lastSync);
	}

	/** As Client.syncPropertyChanges. */
	public boolean syncPropertyChanges(Customer orig, ObjectChangesList origChanges, ObjectChangesList changes) throws IllegalAccessException {
		// Only public, non-static, non-final fields are copied, so the logins field can be
		// replaced too.
		return SyncList.syncPropertyChanges(orig, origChanges, this, changes, "Customer", null);
	}
}
