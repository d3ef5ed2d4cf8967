package components.core.interfaces;

import components.common.IAgent;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;

/**
 * The contacts of one agent: its client (dealer), customer, locations and notification recipients.
 */
public interface IContactHandler {

	public Client getClient();

	public void setClient(Client client);

	public Customer getCustomer();

	/** The customer without logins, as handed out to SOAP callers. */
	public Customer getCustomerSafe();

	public void setCustomer(Customer customer);

	public void persistCustomer() throws Exception;

	public void setAgent(IAgent agent);

	public LocationList getLocations();

	public void addUpdateLocation(Location location) throws Exception;

	public RecipientList getRecipients();

	public RecipientGroupList getRecipientGroups();

	public RecipientGroup getRecipientGroup(String groupId);

	/** groupNames: the recipient's groups separated by commas; delete removes the recipient. */
	public void importRecipient(Recipient recipient, String groupNames, boolean delete) throws Exception;

	public void importRecipientGroup(RecipientGroup group, boolean delete) throws Exception;
}
