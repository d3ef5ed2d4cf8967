/*
 * A contact whose type is fixed to Location; it is kept and synced through LocationList.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site of the customer where devices stand.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location extends Contact {

	public Location() {
		this.contactType = ContactTypes.Location.getValue();
	}
}
