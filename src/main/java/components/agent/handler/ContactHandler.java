/*
 * Keeps one agent's client, customer, locations, recipients and recipient groups in memory and
 * writes each change back through the store handler that handlers supplies. load() fills all five
 * from the store. Until it runs, or when the store holds no client or customer, the getters return
 * fresh empty objects and empty lists. The lists are ReadWriteLockList types, so removals and
 * location additions take their write lock. Only setCustomer also passes its result on, to the
 * IAgent given by setAgent.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.base.locking.ReadWriteLockList;
import components.common.IAgent;
import components.common.contacts.ContactTypes;
import components.common.mapper.JSONMapper;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.interfaces.IContactHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The contacts of one agent, loaded from and written to the agent's store.
 */
public class ContactHandler implements IContactHandler {
	/**
	 * Source of the store handler used by every load, persist and delete in this class.
	 */
	private final IAgentHandlers handlers;
	/**
	 * Stays null until setAgent runs; setCustomer forwards a new customer only once it is set.
	 */
	private IAgent agent;
	/**
	 * Client and customer start as empty objects, so their getters have something to return before
	 * load or when the store has none.
	 */
	private Client client = new Client();
	private Customer customer = new Customer();
	/**
	 * The lists are final and are cleared and refilled in place, so a list reference taken from a
	 * getter keeps showing the data after a reload.
	 */
	private final LocationList locations = new LocationList();
	private final RecipientList recipients = new RecipientList();
	private final RecipientGroupList recipientGroups = new RecipientGroupList();

	public ContactHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	/** Loads all contacts of the agent from its store. */
	public void load() throws Exception {
		// Only the first stored client is kept. When the store returns none, the client held
		// before stays unchanged.
		List<Client> clients = new ArrayList<Client>();
		handlers.getStoreHandler().fillContacts(clients, Client.class, ContactTypes.Client.getValue());
		if (!clients.isEmpty()) {
			client = clients.get(0);
			// Logins are read by the chosen client's contact id, so they must be fetched after the
			// client is picked.
			handlers.getStoreHandler().fillLogins(client.logins, client.contactId);
		}
		List<Customer> customers = new ArrayList<Customer>();
		handlers.getStoreHandler().fillContacts(customers, Customer.class, ContactTypes.Customer.getValue());
		if (!customers.isEmpty()) {
			customer = customers.get(0);
			handlers.getStoreHandler().fillLogins(customer.logins, customer.contactId);
		}
		// Clearing first keeps a second load from mixing in entries from the first.
		locations.clear();
		handlers.getStoreHandler().fillContacts(locations, Location.class, ContactTypes.Location.getValue());
		recipients.clear();
		// Managers, suppliers and other contacts all go into the one recipients list, which is
		// cleared once before the three fills.
		for (ContactTypes t : new ContactTypes[] { ContactTypes.Manager, ContactTypes.Supplier, ContactTypes.Other })
			handlers.getStoreHandler().fillContacts(recipients, Recipient.class, t.getValue());
		recipientGroups.clear();
		// The freshly loaded recipients are passed along, so this must run after the recipient
		// fill above.
		handlers.getStoreHandler().fillRecipientGroups(recipientGroups, recipients);
	}

	/**
	 * A null item is ignored, so callers can pass a lookup result that found nothing. The write
	 * lock is released in finally even if remove throws.
	 */
	private static <T> void remove(ReadWriteLockList<T> list, T item) throws InterruptedException {
		if (item == null)
			return;
		list.getWriteLock();
		try {
			list.remove(item);
		} finally {
			list.releaseWriteLock();
		}
	}

	@Override
	public Client getClient() {
		return client;
	}

	@Override
	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	public Customer getCustomer() {
		return customer;
	}

	/** A copy of the customer without its logins. */
	@Override
	public Customer getCustomerSafe() {
		try {
			// A JSON round trip builds a separate object, so clearing its logins leaves the held
			// customer's logins intact. Any mapping error returns null.
			Customer copy = (Customer) JSONMapper.fromJSON(JSONMapper.toJSON(customer), Customer.class);
			copy.logins.clear();
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	/** Takes a new customer and hands it to the agent object the server lists. */
	@Override
	public void setCustomer(Customer customer) {
		// The contact type is forced to Customer, whatever the caller set.
		customer.contactType = ContactTypes.Customer.getValue();
		// Id rule: the incoming id is kept if it has one; otherwise the current customer's id is
		// reused so the same record is replaced; only when both are empty is a random UUID made.
		// Example: incoming "" and current "c1" gives "c1".
		if (customer.contactId == null || customer.contactId.isEmpty())
			customer.contactId = this.customer.contactId == null || this.customer.contactId.isEmpty() ? UUID.randomUUID().toString()
					: this.customer.contactId;
		// Nothing is stored here; persistCustomer writes the held customer.
		this.customer = customer;
		if (agent != null)
			agent.setCustomer(customer);
	}

	@Override
	public void persistCustomer() throws Exception {
		handlers.getStoreHandler().persistContact(customer);
	}

	@Override
	public void setAgent(IAgent agent) {
		this.agent = agent;
	}

	@Override
	public LocationList getLocations() {
		return locations;
	}

	/** Adds the location or replaces the one with the same id or contact number, and stores it. */
	@Override
	public void addUpdateLocation(Location location) throws Exception {
		// Match by id first, then by contact number. On duplicate numbers the loop keeps the last
		// match.
		Location old = locations.getById(location.contactId);
		if (old == null && location.contactNo != null && !location.contactNo.isEmpty()) {
			for (Location l : locations.toArray(new Location[0]))
				if (location.contactNo.equals(l.contactNo))
					old = l;
		}
		if (old != null) {
			// The replacement takes the old entry's id, so persistContact writes to the same
			// contact.
			location.contactId = old.contactId;
			remove(locations, old);
		} else if (location.contactId == null || location.contactId.isEmpty())
			location.contactId = UUID.randomUUID().toString();
		locations.getWriteLock();
		try {
			locations.add(location);
		} finally {
			locations.releaseWriteLock();
		}
		// The in-memory list is changed before persisting, so if the store throws, the list
		// already holds the new location.
		handlers.getStoreHandler().persistContact(location);
	}

	@Override
	public RecipientList getRecipients() {
		return recipients;
	}

	@Override
	public RecipientGroupList getRecipientGroups() {
		return recipientGroups;
	}

	@Override
	public RecipientGroup getRecipientGroup(String groupId) {
		try {
			return recipientGroups.getById(groupId);
		} catch (InterruptedException e) {
			// On interrupt the flag is set again and null is returned, the same as for an unknown
			// id.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private RecipientGroup getGroupByName(String name) throws InterruptedException {
		for (RecipientGroup g : recipientGroups.toArray(new RecipientGroup[0]))
			if (g.groupName.equalsIgnoreCase(name))
				return g;
		return null;
	}

	/**
	 * Imports a recipient (matched by mail address): delete removes it, else it is added or
	 * updated and put into the named groups (separated by ";" as the server's export writes them,
	 * unknown names are created).
	 */
	@Override
	public void importRecipient(Recipient recipient, String groupNames, boolean delete) throws Exception {
		// Matches by mail address, ignoring case; the last match wins. Stored recipients with a
		// null mail never match.
		Recipient old = null;
		for (Recipient r : recipients.toArray(new Recipient[0]))
			if (r.mail != null && r.mail.equalsIgnoreCase(recipient.mail))
				old = r;
		if (old != null) {
			// The old entry is taken out of the list and out of every group holding it, so the
			// re-added recipient is not listed twice. The recipient then takes over the old id.
			remove(recipients, old);
			for (RecipientGroup g : recipientGroups.getByRecipeintId(old.contactId))
				remove(g.recipients, g.recipients.getById(old.contactId));
			recipient.contactId = old.contactId;
		}
		// A delete with no match touches no contact, but the groups are still persisted below.
		if (delete) {
			if (old != null)
				handlers.getStoreHandler().deleteContact(old);
		} else {
			if (recipient.contactId == null || recipient.contactId.isEmpty())
				recipient.contactId = UUID.randomUUID().toString();
			recipient.updateTimestamp();
			recipients.add(recipient);
			handlers.getStoreHandler().persistContact(recipient);
			if (groupNames != null) {
				// Example: "Sales; ;Service" gives "Sales" and "Service"; the blank part is
				// skipped. A name with no group, matched ignoring case, creates one with a random
				// id.
				for (String name : groupNames.split(";")) {
					if (name.trim().isEmpty())
						continue;
					RecipientGroup g = getGroupByName(name.trim());
					if (g == null) {
						g = new RecipientGroup();
						g.groupId = UUID.randomUUID().toString();
						g.groupName = name.trim();
						recipientGroups.add(g);
					}
					// Only the named groups get the recipient. Groups it was in before but not
					// named now lose it, through the removal above.
					g.recipients.add(recipient);
					g.updateTimestamp();
				}
			}
		}
		// Groups are written in every path, delete included, since group membership may have
		// changed.
		handlers.getStoreHandler().persistRecipientGroups(recipientGroups);
	}

	/** Imports a recipient group (matched by name): delete removes it, else it is added or renamed. */
	@Override
	public void importRecipientGroup(RecipientGroup group, boolean delete) throws Exception {
		// Match by name first, then by id.
		RecipientGroup old = getGroupByName(group.groupName);
		if (old == null && group.groupId != null && !group.groupId.isEmpty())
			old = recipientGroups.getById(group.groupId);
		if (delete) {
			if (old != null)
				remove(recipientGroups, old);
		} else if (old != null) {
			// A name match only changes letter case here; an id match renames the group, e.g. id
			// "g1" from "Sales" to "Service".
			old.groupName = group.groupName;
			old.updateTimestamp();
		} else {
			// A new group without an id gets a random one before it is added.
			if (group.groupId == null || group.groupId.isEmpty())
				group.groupId = UUID.randomUUID().toString();
			group.updateTimestamp();
			recipientGroups.add(group);
		}
		handlers.getStoreHandler().persistRecipientGroups(recipientGroups);
	}
}
