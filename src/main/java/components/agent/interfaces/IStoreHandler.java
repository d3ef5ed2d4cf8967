/*
 * Groups store access into fill methods that load rows into objects the caller passes, query
 * methods that return new lists or single objects, bulk loads for the handlers' own collections,
 * and persist or delete writes. Raw JDBC statements and result sets are handed out as well. Each
 * agent holder reaches it through getStoreHandler, with or without a slot.
 */
package components.agent.interfaces;

import components.agent.store.AgentStore;
import components.base.locking.ReadWriteLockList;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.DeviceGroup;
import components.core.device.DeviceAlert;
import components.core.device.DeviceContract;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.OrderRunList;
import components.core.device.list.TCounterNameList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEventList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes one agent's data in its own store. Every query takes an SQL filter (where
 * clause, may be empty), an order column list (may be empty), an offset and a limit (0 = all).
 */
public interface IStoreHandler {
	AgentStore getStore();

	void close() throws Exception;

	/**
	 * JDBC statements and result sets hold database resources until they are closed, so callers
	 * close what they get from these two methods.
	 */
	Statement getStatement(boolean writeable) throws SQLException;

	/**
	 * Returns the result set of the given SQL, with the same writeable flag as getStatement.
	 */
	ResultSet getResultSet(String sql, boolean writeable) throws SQLException;

	// reads into existing objects
	void fillObjectChanges(ObjectChangesList list, String filter, String order, int offset, int limit) throws Exception;

	/** As above, with a condition whose values are bound as parameters. */
	void fillObjectChanges(ObjectChangesList list, String cond, Object[] params, String order) throws Exception;

	/**
	 * Fill methods return nothing; results land on the device or toner passed in, under the same
	 * filter, order, offset and limit rules.
	 */
	void fillAlerts(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception;

	void fillPrintCounters(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception;

	void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception;

	void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception;

	void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception;

	void fillTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int offset, int limit) throws Exception;

	void fillOrderRuns(OrderRunList list, String filter, String order, int offset, int limit) throws Exception;

	// queries
	List<DeviceAlert> getAlerts(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception;

	/**
	 * Given a device, this reads that device's counters. The overload below has no device
	 * argument, so only the filter narrows it.
	 */
	List<PrintCounter> getPrintCounters(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception;

	List<PrintCounter> getPrintCounters(String filter, String order, int offset, int limit) throws Exception;

	List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int offset, int limit) throws Exception;

	List<TonerLevel> getTonerLevels(String filter, String order, int offset, int limit) throws Exception;

	List<Toner> getToners(String filter, String order, int offset, int limit) throws Exception;

	TonerChangeList getTonerChanges(String filter, String order, int offset, int limit) throws Exception;

	/**
	 * Again a device-bound form and a filter-only form, both returning TonerOrderList rather than
	 * a List.
	 */
	TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int offset, int limit) throws Exception;

	TonerOrderList getTonerOrders(String filter, String order, int offset, int limit) throws Exception;

	/**
	 * Single lookup by id, like getTicket below, with no filter, order or paging.
	 */
	TonerOrder getTonerOrder(String orderId) throws Exception;

	TicketList getTickets(String filter, String order, int offset, int limit) throws Exception;

	Ticket getTicket(String ticketId) throws Exception;

	DeviceEventList getEvents(String filter, String order, int offset, int limit) throws Exception;

	// loading of the handlers' data
	void fillDevices(DeviceList list) throws Exception;

	/**
	 * Like fillDevices, these take no filter or paging arguments.
	 */
	void fillDeviceGroups(GroupList list) throws Exception;

	void fillSupplyParts(SupplyPartList list) throws Exception;

	void fillTCounterNames(TCounterNameList list) throws Exception;

	/**
	 * Returns the DeviceContract directly instead of filling one; persistContract below is the
	 * matching write.
	 */
	DeviceContract getContract() throws Exception;

	<T extends Contact> void fillContacts(Collection<T> list, Class<T> cls, int contactType) throws Exception;

	/**
	 * Takes both lists, so recipients and their groups are filled in one call.
	 */
	void fillRecipientGroups(RecipientGroupList groups, RecipientList recipients) throws Exception;

	void fillLogins(UserLoginList logins, String contactId) throws Exception;

	// writes
	void deleteDevice(NetworkDevice device) throws Exception;

	void persistDeviceGroup(DeviceGroup group) throws Exception;

	void deleteDeviceGroup(DeviceGroup group) throws Exception;

	void persistEvents(DeviceEventList events) throws Exception;

	void deleteContact(Contact contact) throws Exception;

	void deleteLogin(UserLogin login) throws Exception;

	void persistDevice(NetworkDevice device) throws Exception;

	/**
	 * Writes a whole DeviceList at once, beside persistDevice for a single device.
	 */
	void persistDevicesFull(DeviceList devices) throws Exception;

	void persistAlerts(NetworkDevice device, boolean full) throws Exception;

	void persistToner(NetworkDevice device, Toner toner) throws Exception;

	void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception;

	/**
	 * Takes only a TonerLevelList, with no device or toner argument, unlike persistToner and
	 * persistTonerOrder.
	 */
	void persistTonerIncLevels(TonerLevelList levels) throws Exception;

	/**
	 * force is the only flag on a ticket write; this is the write side of getTicket and
	 * getTickets.
	 */
	void persistTicket(Ticket ticket, boolean force) throws Exception;

	void persistContact(Contact contact) throws Exception;

	/**
	 * Contacts come in a ReadWriteLockList here, unlike the plain Collection that fillContacts
	 * takes.
	 */
	void persistContacts(ReadWriteLockList<? extends Contact> contacts) throws Exception;

	void persistRecipientGroups(RecipientGroupList groups) throws Exception;

	void persistContract(DeviceContract contract) throws Exception;

	void persistSupplyPart(SupplyPart part) throws Exception;

	/**
	 * Only parts, devices, groups, contacts and logins have delete methods here; the other kinds
	 * can only be persisted.
	 */
	void deletePart(SupplyPart part) throws Exception;

	void persistTCounterNames(TCounterNameList names) throws Exception;

	void persistOrderRuns(OrderRunList runs) throws Exception;

	/**
	 * Clearings appear only as a write; no fill or query for them is declared here.
	 */
	void persistClearings(ClearingList clearings) throws Exception;
}
