package components.server.backend.soap;

import components.agent.history.TonerOrderHistory;
import components.common.changedItems.ChangedItem;
import components.common.contacts.Contact;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.tickets.Ticket;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.Device;
import components.server.backend.soap.objects.DeviceNotifications;

import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlElement;

/**
 * This interface defines methods that can be called by the customer.
 */
@WebService(targetNamespace = "http://vendor.example/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
interface ICustomerFunctions {

	/**
	 * Assign the given device to a device group
	 * @param customerNo the customer number who runs the device
	 * @param deviceId the unique id of the device
	 * @param groupId The id of the group to assign the device to. If null, the device will be removed from the current device group.
	 * @throws ServiceFault
	 */
	@WebMethod
	public void assignCustomerDeviceGroupByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "groupId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String groupId)
		throws ServiceFault;
	
	/**
	 * Assign the given device to a device group
	 * @param customerNo the customer number who runs the device
	 * @param serialNo the serial number of the device
	 * @param groupId The id of the group to assign the device to. If null, the device will be removed from the current device group.
	 * @throws ServiceFault
	 */
	@WebMethod
	public void assignCustomerDeviceGroupBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "groupId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String groupId)
		throws ServiceFault;
	
	/**
	 * Assign the given device to a location
	 * @param customerNo the customer number who runs the device
	 * @param deviceId the unique id of the device
	 * @param locationId The id of the location to assign the device to. If null, the device will be removed from the current location.
	 * @throws ServiceFault
	 */
	@WebMethod
	public void assignCustomerLocationByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "locationId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String locationId)
		throws ServiceFault;
	
	/**
	 * Assign the given device to a location
	 * @param customerNo the customer number who runs the device
	 * @param deviceId the unique id of the device
	 * @param locationId The id of the location to assign the device to. If null, the device will be removed from the current location.
	 * @throws ServiceFault
	 */
	@WebMethod
	public void assignCustomerLocationBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "locationId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String locationId)
		throws ServiceFault;
	
	/**
	 * Get the SNMP configuration for a customer.
	 * @param customerNo the number of the customer who has the SNMP data
	 * @return a SnmpConfig object or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public SnmpConfig getCustomerSnmpConfig(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo) throws ServiceFault;
	
	/**
	 * Set the SNMP configuration data that should be used to access devices of the customer.
	 * @param customerNo the customer number of the customer
	 * @param snmpConfig The SNMP configuration parameters that should be used to access devices, etc...
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerSnmpConfig(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "snmpConfig", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final SnmpConfig snmpConfig)
			throws ServiceFault;

	/**
	 * Get the current value of the OID-Totals flag for the customer.
	 * @param customerNo the customer number of the customer
	 * @return the current OIDTotals flag of the customer
	 * @throws ServiceFault 
	 */
	@WebMethod
	public boolean getCustomerSnmpOIDTotals(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo) throws ServiceFault;

	/**
	 * Set the OID-Totals flag for the customer.
	 * @param customerNo the customer number of the customer
	 * @param oidTotals The OIDTotals flag for the customer
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerSnmpOIDTotals(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "oidTotals", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean oidTotals) throws ServiceFault;

	/**
	 * Get the agent details for the chosen agent of the customer
	 * @param customerNo the customer number who has the agent
	 * @return an Agent object with details about the agent or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public Agent getCustomerAgent(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo) throws ServiceFault;
		
	/**
	 * Get all changed items of the customer since a given date.
	 * @param customerNo the customer number to check 
	 * @param since A date since when modifications should be returned
	 * @return a list of ChangedItem objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<ChangedItem> getCustomerDeviceChangesSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since) throws ServiceFault;
	
	/**
	 * Get all changed items of a device of the customer since a given date.
	 * @param customerNo the customer number to check 
	 * @param deviceId the unique id of the device
	 * @param since A date since when modifications should be returned
	 * @return a list of ChangedItem objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<ChangedItem> getCustomerDeviceChangesByDeviceIdSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since) throws ServiceFault;
	
	/**
	 * Get all changed items of the customer within a given number of days.
	 * @param customerNo the customer number to check 
	 * @param days the maximum number of days for which changes should be returned.
	 * @return a list of ChangedItem objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<ChangedItem> getCustomerDeviceChangesDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days) throws ServiceFault;
	
	/**
	 * Get all changed items of a device of the customer within a given number of days.
	 * @param customerNo the customer number to check 
	 * @param deviceId the unique id of the device
	 * @param days the maximum number of days for which changes should be returned.
	 * @return a list of ChangedItem objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<ChangedItem> getCustomerDeviceChangesByDeviceIdDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days) throws ServiceFault;
	
	/**
	 * Return a list of agents, whose data is linked to the chosen agent.
	 * 
	 * @param customerNo the customer number to check 
	 * @return a List of Agent objects with details about the linked agents, or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Agent> getLinkedCustomerAgents(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo) throws ServiceFault;
	
	/**
	 * Get a list of alerts for a given device
	 * @param customerNo the customer number to check
	 * @param deviceId the unique id of the device
	 * @return a list of alerts or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<DeviceAlert> getCustomerAlertsByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId) throws ServiceFault;

	/**
	 * Get a list of alerts for a given device
	 * @param customerNo the customer number to check
	 * @param deviceId the unique id of the device
	 * @param days the number of days to list
	 * @return a list of alerts or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<DeviceAlert> getCustomerAlertsByDeviceIdDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days) throws ServiceFault;

	/**
	 * Get a list of alerts for a given device
	 * @param customerNo the customer number to check
	 * @param serialNo the serial number of the device
	 * @return a list of alerts or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<DeviceAlert> getCustomerAlertsBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo) throws ServiceFault;
	
	/**
	 * Get a list of alerts for a given device
	 * @param customerNo the customer number to check
	 * @param serviceId the service id of the device
	 * @return a list of alerts or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<DeviceAlert> getCustomerAlertsByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId) throws ServiceFault;

	/**
	 * Get the PrintCounter values based on a PrintCounter id
	 * @param customerNo customer number to check
	 * @param counterId id of the PrintCounter
	 * @return a PrintCounter with details about the counter
	 * @throws ServiceFault
	 */
	@WebMethod
	public PrintCounter getCustomerCounterByCounterId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "counterId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int counterId) throws ServiceFault;
	
	/**
	 * Get the PrintCounter values based on a device id
	 * @param customerNo customer number to check
	 * @param deviceId id of the device
	 * @return a PrintCounter with the details about the set
	 * @throws ServiceFault
	 */
	@WebMethod
	public PrintCounter getCustomerCounterByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId) throws ServiceFault;
	
	/**
	 * Get the PrintCounter values based on a serial number
	 * @param customerNo customer number to check
	 * @param serialNo the serial number of the device
	 * @return a PrintCounter with the details about the set
	 * @throws ServiceFault
	 */
	@WebMethod
	public PrintCounter getCustomerCounterBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo) throws ServiceFault;
	
	/**
	 * Get the PrintCounter values based on a service id
	 * @param customerNo customer number to check
	 * @param serviceId the service id of the device
	 * @return a PrintCounter with the details about the set
	 * @throws ServiceFault
	 */
	@WebMethod
	public PrintCounter getCustomerCounterByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId) throws ServiceFault;
	
	/**
	 * Get a list of past counters for the given device
	 * @param customerNo customer number to check
	 * @param deviceId id of the device
	 * @param startDate start date (including)
	 * @param endDate end date (including)
	 * @return a list of PrintCounters with details about past counter values
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<PrintCounter> getCustomerCounterHistoryByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "startDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date startDate,
			@WebParam(name = "endDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date endDate) throws ServiceFault;
	
	/**
	 * Get a list of past counters for the given device
	 * @param customerNo customer number to check
	 * @param serialNo the serial number of the device
	 * @param startDate start date (including)
	 * @param endDate end date (including)
	 * @return a list of PrintCounters with details about past counter values
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<PrintCounter> getCustomerCounterHistoryBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "startDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date startDate,
			@WebParam(name = "endDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date endDate) throws ServiceFault;
	
	/**
	 * Get a list of past counters for the given device
	 * @param customerNo customer number to check
	 * @param serviceId the service id of the device
	 * @param startDate start date (including)
	 * @param endDate end date (including)
	 * @return a list of PrintCounters with details about past counter values
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<PrintCounter> getCustomerCounterHistoryByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId,
			@WebParam(name = "startDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date startDate,
			@WebParam(name = "endDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date endDate) throws ServiceFault;
	
	/**
	 * Get details about a device, by using its internal device id.
	 * @param customerNo the customer number to check
	 * @param deviceId the internal device id of the device
	 * @return a NetworkDevice object with details about the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public NetworkDevice getCustomerDeviceByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId) throws ServiceFault;
	
	/**
	 * Get details about a device, by using its serial number.
	 * @param customerNo the customer number to check
	 * @param serialNo the serial number of the device
	 * @return a NetworkDevice object with details about the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public NetworkDevice getCustomerDeviceBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo) throws ServiceFault;
	
	/**
	 * Get details about a device, by using its service id.
	 * @param customerNo the customer number to check
	 * @param serviceId the service id of the device
	 * @return a NetworkDevice object with details about the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public NetworkDevice getCustomerDeviceByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId) throws ServiceFault;
	
	/**
	 * Get the location of a given device
	 * @param customerNo the customer number to check
	 * @param deviceId the unique id of the device
	 * @return a contact object with details about the location, or null 
	 * @throws ServiceFault 
	 */
	@WebMethod
	public Contact getCustomerDeviceLocation(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId) throws ServiceFault;
		
	/**
	 * Get the list of devices of the customer of a given filter.
	 * @param customerNo the customer number to check
	 * @param managed the managed flag used to filter the devices
	 * @return a list of Device objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Device> getCustomerDevices(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean managed) throws ServiceFault;
	
	/**
	 * Get a list of locations defined for the customer
	 * @param customerNo the customer number to check
	 * @return a LocationList with details about the locations, or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public LocationList getCustomerLocations(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo)
		throws ServiceFault;
	
	/**
	 * Get the location details for a given locationId
	 * @param customerNo the customer number to check
	 * @param locationId the unique id of the location
	 * @return a Contact object with details about the location, or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public Contact getCustomerLocationByLocationId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "locationId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String locationId)
		throws ServiceFault;
	
	/**
	 * Return a TonerOrder object by using the order id found in an TonerOrder object
	 * @param customerNo the customer number to check
	 * @param orderId the id of the order to return
	 * @return the TonerOrder object or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerOrder getCustomerOrderByOrderId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "orderId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String orderId) throws ServiceFault;
	
	/**
	 * get order history of the customer
	 * @param customerNo the customer number to check
	 * @param startDate start of the time period
	 * @param endDate end of the time period
	 * @return a list of TonerOrderHistory objects or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrderHistory> getCustomerOrderHistory(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "startDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date startDate,
			@WebParam(name = "endDate", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date endDate)
		throws ServiceFault;
	
	/**
	 * Get a list of OrderRuns associated with the selected customer
	 * @param customerNo The customer number to check
	 * @return a list of OrderRun objects representing all known OrderRuns for the customer or an empty list
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<OrderRun> getCustomerOrderRuns(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo)
			throws ServiceFault;


	/**
	 * Get a list of OrderRuns associated with the selected customer within the last given number of days
	 * @param customerNo The customer number to check
	 * @param days the number of days for which changes should be returned
	 * @return a list of OrderRun objects representing all known OrderRuns for the customer or an empty list
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<OrderRun> getCustomerOrderRunsDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days)
		throws ServiceFault;
	
	/**
	 * Get a list of OrderRuns, that occurred since the given date
	 * @param customerNo the customer number to check
	 * @param since start date
	 * @return a list of OrderRuns
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<OrderRun> getCustomerOrderRunsSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since)
		throws ServiceFault;
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer to check.
	 * @param managed the managed flag used to filter the orders
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrders(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean managed
			) throws ServiceFault;

	/**
	 * Get a list of orders with details about orders for the given customer in the last given number of days
	 * @param customerNo the customer number of the customer to check.
	 * @param managed the managed flag used to filter the orders
	 * @param days the number of days for which changes should be returned
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean managed,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days
			) throws ServiceFault;
	
	/**
	 * Get a list of orders with details about orders for the given customer
	 * @param customerNo the customer number of the customer to check.
	 * @param managed the managed flag used to filter the orders
	 * @param since a date to check
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean managed,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since
			) throws ServiceFault;
	
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer to check.
	 * @param deviceId the unique id of the device
	 * @param markHandled if true only orders which have not been retrieved via SOAP will be returned
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "markHandled", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean markHandled
			) throws ServiceFault;
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer to check.
	 * @param deviceId the unique id of the device
	 * @param markHandled if true only orders which have not been retrieved via SOAP will be returned
	 * @param days the number of days for which changes should be returned
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersByDeviceIdDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "markHandled", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean markHandled,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days
			) throws ServiceFault;
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer to check.
	 * @param deviceId the unique id of the device
	 * @param markHandled if true only orders which have not been retrieved via SOAP will be returned
	 * @param since only get orders modified since a given date
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersByDeviceIdSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "markHandled", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean markHandled,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since
			) throws ServiceFault;
	
	/**
	 * Get a list of orders, which have been added to an OrderRun
	 * @param customerNo customer number to check
	 * @param orderRunId run id to get orders for
	 * @return a List of orders or an empty list if the passed OrderRun id is unknown
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersByRunId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String orderRunId)
		throws ServiceFault;
	
	/**
	 * Mark an OrderRun as retrieved via Soap
	 * @param customerNo customer number to check
	 * @param orderRunId run id to mark
	 * @throws ServiceFault
	 */
	@WebMethod
	public void markCustomerOrderRunSoapHandled(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String orderRunId)
		throws ServiceFault;
	
	/**
	 * Mark an OrderRun as new.
	 * @param customerNo customer number to check
	 * @param orderRunId run id to mark
	 * @throws ServiceFault
	 */
	@WebMethod
	public void markCustomerOrderRunSoapUnhandled(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String orderRunId)
		throws ServiceFault;
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer that should be checked
	 * @param serialNo the serial number of the device
	 * @param markHandled if true only orders which have not been retrieved via SOAP will be returned
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "markHandled", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean markHandled
			) throws ServiceFault;
	
	/**
	 * Get a list of current orders.
	 * @param customerNo the customer number of the customer to check.
	 * @param serviceId the service id of the device
	 * @param markHandled if true only orders which have not been retrieved via SOAP will be returned
	 * @return a list of TonerOrder objects representing current orders
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerOrder> getCustomerOrdersByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId,
			@WebParam(name = "markHandled", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final boolean markHandled
			) throws ServiceFault;
	
	/**
	 * Get a list of current toner changes.
	 * @param customerNo the customer number of the customer to check.
	 * @return a list of TonerChange objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerChange> getCustomerTonerChanges(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo
			) throws ServiceFault;
	
	/**
	 * Get a list of current toner changes.
	 * @param customerNo the customer number of the customer to check.
	 * @param days the number of days for which changes should be returned
	 * @return a list of TonerChange objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerChange> getCustomerTonerChangesDays(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days
			) throws ServiceFault;
	
	/**
	 * Get a list of current toner changes.
	 * @param customerNo the customer number of the customer to check.
	 * @param since only returns changes modified after the given date
	 * @return a list of TonerChange objects
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<TonerChange> getCustomerTonerChangesSince(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "since", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Date since
			) throws ServiceFault;
	
	/**
	 * Mark a TonerChange object as SOAP handled.
	 * @param customerNo the customer number related to the TonerChange object
	 * @param supplyChangeId the supplyChangeId of the TonerChange object
	 * @throws ServiceFault
	 */
	@WebMethod
	public void markCustomerTonerChangeSoapHandled(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "supplyChangeId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int supplyChangeId
			) throws ServiceFault;
	
	/**
	 * Get a list of toner details for further information about toners that can be ordered
	 * @param customerNo customer number to check
	 * @param manufacturer manufacturer to check
	 * @param model the model whose toner data should be returned
	 * @return a SupplyPartList of possible toner parts
	 * @throws ServiceFault
	 */
	@WebMethod
	public SupplyPartList getCustomerSupplyParts(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "manufacturer", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String manufacturer,
			@WebParam(name = "model", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String model
			) throws ServiceFault;
	
	/**
	 * Get a list of tickets for a specific time interval
	 * @param customerNo the customer number to check
	 * @param days the number of days going back to look for tickets
	 * @return a list of tickets
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Ticket> getCustomerTickets(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "days", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int days
			) throws ServiceFault;
	
	/**
	 * Get details about a single ticket, identified by its unique id.
	 * @param customerNo the customer number to check
	 * @param ticketId the unique id used to identify the ticket
	 * @return the Ticket object with details about a ticket, or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public Ticket getCustomerTicket(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "ticketId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String ticketId
			) throws ServiceFault;
	
	/**
	 * Get the toner level of a toner.
	 * @param customerNo the customer number of the customer to check.
	 * @param deviceId the unique id of the device
	 * @param color the color of the toner
	 * @return a TonerLevel object
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerLevel getCustomerTonerLevelByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "color", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String color
			) throws ServiceFault;
	
	/**
	 * Get a toner level by its id.
	 * @param customerNo the customer number of the customer to check.
	 * @param levelId the id of the TonerLevel
	 * @return a TonerLevel object
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerLevel getCustomerTonerLevelByLevelId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "levelId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final int levelId
			) throws ServiceFault;
	
	/**
	 * Get the toner level of a toner.
	 * @param customerNo the customer number of the customer to check.
	 * @param serialNo the serial number of the device
	 * @param color the color of the toner
	 * @return a TonerLevel object
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerLevel getCustomerTonerLevelBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "color", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String color
			) throws ServiceFault;
	
	/**
	 * Get the toner level of a toner.
	 * @param customerNo the customer number of the customer to check.
	 * @param serviceId the service id of the device
	 * @param color the color of the toner 
	 * @return a TonerLevel object
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerLevel getCustomerTonerLevelByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId,
			@WebParam(name = "color", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String color
			) throws ServiceFault;
	
	/**
	 * Get the toner level of a toner.
	 * @param customerNo the customer number of the customer to check.
	 * @param deviceId the unique id of the device
	 * @param tonerId the id of the toner
	 * @return a TonerLevel object
	 * @throws ServiceFault
	 */
	@WebMethod
	public TonerLevel getCustomerTonerLevelByTonerId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "tonerId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String tonerId
			) throws ServiceFault;
	
	/**
	 * Get details about a toner by using its unique id
	 * @param customerNo the customer number to check
	 * @param deviceId the unique id of the device
	 * @param tonerId the unique id of the toner
	 * @return a Toner object with details about the toner or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public Toner getCustomerTonerByTonerId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "tonerId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String tonerId
			) throws ServiceFault;
	
	/**
	 * Get a list of details about all toner supplied for the given deviceId
	 * @param customerNo the customer number to check
	 * @param deviceId the unique id of the device
	 * @return a list of Toner objects with details about toner for the given device
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Toner> getCustomerTonersByDeviceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId
			) throws ServiceFault;
	
	/**
	 * Get a list of details about all toner supplied for the given serial number
	 * @param customerNo the customer number to check
	 * @param serialNo the serial number of the device
	 * @return a list of Toner objects with details about toner for the given device
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Toner> getCustomerTonersBySerialNo(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo
			) throws ServiceFault;
	
	/**
	 * Get a list of details about all toner supplied for the given service id
	 * @param customerNo the customer number to check
	 * @param serviceId the service id of the device
	 * @return a list of Toner objects with details about toner for the given device
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<Toner> getCustomerTonersByServiceId(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId
			) throws ServiceFault;
	
	/**
	 * Get a list of recipient groups for the chosen agent
	 * 
	 * @param agentId the agent id that was set to the agent by the service
	 * @return a List of RecipientGroup objects or null
	 * @throws ServiceFault
	 */
	@WebMethod
	public List<RecipientGroup> getCustomerRecipientGroups(@WebParam(name = "agentId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String agentId)
			throws ServiceFault;
	
	/**
	 * Get details about a recipient group, identified by its id
	 * @param customerNo the customer number to check
	 * @param groupId the id of the recipient group to return
	 * @return a RecipientGroup object with data about the recipients of the group
	 * @throws ServiceFault
	 */
	@WebMethod
	public RecipientGroup getCustomerRecipientGroup(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "groupId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String groupId
			) throws ServiceFault;
	
	/**
	 * Mark a TonerOrder as retrieved via SOAP
	 * @param customerNo customer number to check
	 * @param deviceId the unique id of the device
	 * @param tonerOrderId toner order id to mark
	 * @throws ServiceFault
	 */
	@WebMethod
	public void markCustomerOrderHandled(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String tonerOrderId
			)
		throws ServiceFault;

	/**
	 * Set the administration info member of the device
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param administrationInfo the administration info to set 
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerAdministrationInfoByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "administrationInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String administrationInfo
			) throws ServiceFault;

	/**
	 * Set the administration info member of the device
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param administrationInfo the administration info to set 
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerAdministrationInfoBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "administrationInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String administrationInfo
			) throws ServiceFault;

	/**
	 * Set the contract type and number members of the device
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param contractType the contract type to set
	 * @param contractNo the contract number to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerContractDataByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "contractType", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final DeviceContractTypes contractType,
			@WebParam(name = "contractNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String contractNo
			) throws ServiceFault;

	/**
	 * Set the contract type and number members of the device
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param contractType the contract type to set
	 * @param contractNo the contract number to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerContractDataBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "contractType", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final DeviceContractTypes contractType,
			@WebParam(name = "contractNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String contractNo
			) throws ServiceFault;

	/**
	 * Set the customer info member of the device
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param customerInfo the customer info to set 
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerCustomerInfoByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "customerInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerInfo
			) throws ServiceFault;

	/**
	 * Set the customer info member of the device
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param customerInfo the customer info to set 
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerCustomerInfoBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "customerInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerInfo
			) throws ServiceFault;

	/**
	 * Set the reference members of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param reference1 the first reference value to set
	 * @param reference2 the second reference value to set
	 * @param reference3 the third reference value to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerReferencesByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "reference1", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference1,
			@WebParam(name = "reference2", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference2,
			@WebParam(name = "reference3", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference3
			) throws ServiceFault;
	
	/**
	 * Set the reference members of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param reference1 the first reference value to set
	 * @param reference2 the second reference value to set
	 * @param reference3 the third reference value to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerReferencesBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "reference1", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference1,
			@WebParam(name = "reference2", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference2,
			@WebParam(name = "reference3", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String reference3
			) throws ServiceFault;

	/**
	 * Set the notification members of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param notifications the notifications settings to set for the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerDeviceNotificationsByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "notifications", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final DeviceNotifications notifications
			) throws ServiceFault;

	/**
	 * Set the notification members of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param notifications the notifications settings to set for the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerDeviceNotificationsBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "notifications", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final DeviceNotifications notifications
			) throws ServiceFault;

	/**
	 * Get the notification settings of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @return a DeviceNotifications object with the notification settings for the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public DeviceNotifications getCustomerDeviceNotificationsByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId
			) throws ServiceFault;

	/**
	 * Get the notification settings of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @return a DeviceNotifications object with the notification settings for the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public DeviceNotifications getCustomerDeviceNotificationsBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo
			) throws ServiceFault;

	/**
	 * Set a custom location member of the device
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param location the location to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerLocationByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "location", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String location
			) throws ServiceFault;

	/**
	 * Set a custom location member of the device
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param location the location to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerLocationBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "location", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String location) throws ServiceFault;
	
	/**
	 * Set a customer InventoryNo to a device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param inventoryNo the inventory no to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerInventoryNoByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "inventoryNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String inventoryNo
			) throws ServiceFault;
	
	/**
	 * Set a customer InventoryNo to a device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param inventoryNo the inventory no to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerInventoryNoBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "inventoryNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String inventoryNo
			) throws ServiceFault;

	/**
	 * Set the building, floor and room members of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param building the building to set
	 * @param floor the floor to set
	 * @param room the room to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerBuildingFloorRoomByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "building", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String building,
			@WebParam(name = "floor", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String floor,
			@WebParam(name = "room", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String room
			) throws ServiceFault;
	
	/**
	 * Set the building, floor and room members of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param building the building to set
	 * @param floor the floor to set
	 * @param room the room to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerBuildingFloorRoomBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "building", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String building,
			@WebParam(name = "floor", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String floor,
			@WebParam(name = "room", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String room
			) throws ServiceFault;
	
	/**
	 * Set the costCentre value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param costCentre the costCentre to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerCostCentreByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "costCentre", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String costCentre
			) throws ServiceFault;
	
	/**
	 * Set the costCentre value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param costCentre the costCentre to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerCostCentreBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "costCentre", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String costCentre
			) throws ServiceFault;

	/**
	 * Set the contact member of the device
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param contact the contact info set for the device
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerContactByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "contact", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String contact
			) throws ServiceFault;
	
	/**
	 * Set the contact member of the device
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param contact the contact to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerContactBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "contact", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String contact
			) throws ServiceFault;
	
	/**
	 * Set the operator value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param operator the operator name to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerOperatorByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "operator", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String operator
			) throws ServiceFault;
	
	/**
	 * Set the operator value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param operator the operator name to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerOperatorBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "operator", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String operator
			) throws ServiceFault;
	
	/**
	 * Set the salesInfo value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param salesInfo the salesInfo to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerSalesInfoByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "salesInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String salesInfo
			) throws ServiceFault;
	
	/**
	 * Set the salesInfo value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param salesInfo the salesInfo to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerSalesInfoBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "salesInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String salesInfo
			) throws ServiceFault;
	
	/**
	 * Set the serviceId value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param serviceId the serviceId to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceIdByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId
			) throws ServiceFault;
	
	/**
	 * Set the serviceId value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param serviceId the serviceId to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceIdBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "serviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceId
			) throws ServiceFault;
	
	/**
	 * Set the serviceInfo value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param serviceInfo the serviceInfo to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceInfoByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "serviceInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceInfo
			) throws ServiceFault;
	
	/**
	 * Set the serviceInfo value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param serviceInfo the serviceInfo to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceInfoBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "serviceInfo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceInfo
			) throws ServiceFault;
	
	/**
	 * Set the servicePartner value of the device.
	 * @param customerNo the unique number of the customer
	 * @param deviceId the unique id of the device
	 * @param servicePartner the servicePartner to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServicePartnerByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "servicePartner", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String servicePartner
			) throws ServiceFault;
	
	/**
	 * Set the servicePartner value of the device.
	 * @param customerNo the unique number of the customer
	 * @param serialNo the serial number of the device
	 * @param servicePartner the servicePartner to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServicePartnerBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "servicePartner", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String servicePartner
			) throws ServiceFault;
	
	/**
	 * Add or modify a SupplyPart object.
	 * @param customerNo customer number to check
	 * @param supplyPart the SupplyPart object to add or modify
	 * @return the added or modified SupplyPart object
	 * @throws ServiceFault
	 */
	@WebMethod
	public SupplyPart setCustomerSupplyPart(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "supplyPart", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final SupplyPart supplyPart
			) throws ServiceFault;
	
	/**
	 * Set the managed flag of the device.
	 * @param customerNo customer number to check
	 * @param deviceId device id of the device
	 * @param managed the new value of the managed flag
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerDeviceManagedByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Boolean managed
			) throws ServiceFault;
	
	/**
	 * Set the managed flag of the device.
	 * @param customerNo customer number to check
	 * @param serialNo serial number of the device
	 * @param managed the new value of the managed flag
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerDeviceManagedBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "managed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Boolean managed
			) throws ServiceFault;
	
	/**
	 * Set the inactive flag of the device.
	 * @param customerNo customer number to check
	 * @param deviceId device id of the device
	 * @param inactive the new value of the inactive flag
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerDeviceInactiveByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "inactive", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Boolean inactive
			) throws ServiceFault;
	
	/**
	 * Set the inactive flag of the device.
	 * @param customerNo customer number to check
	 * @param serialNo serial number of the device
	 * @param inactive the new value of the inactive flag
	 * @throws ServiceFault
	 */
	public void setCustomerDeviceInactiveBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "inactive", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Boolean inactive
			) throws ServiceFault;
	
	/**
	 * Set the ticket status value on the server.
	 * @param customerNo customer number to check
	 * @param ticketId id of the ticket
	 * @param serviceStatus the new value of the service status
	 * @param ticketClosed flag indicating the new closed state of the ticket
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerTicketStatus(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "ticketId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String ticketId,
			@WebParam(name = "serviceStatus", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serviceStatus,
			@WebParam(name = "ticketClosed", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final Boolean ticketClosed
			) throws ServiceFault;
	
	/**
	 * Get all DeviceGroups of the customer.
	 * @param customerNo the customer number of the customer to check
	 * @return a GroupList with details about device groups of the customer
	 * @throws ServiceFault
	 */
	@WebMethod
	public GroupList getCustomerDeviceGroups(@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo
			) throws ServiceFault;

	/**
	 * Set the OrderRun to be handled in the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param orderRunId id of the run to set to handled
	 * @param comment a comment that might be sent to the remote agent
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderRunHandled(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") final String orderRunId,
			@WebParam(name = "comment", targetNamespace = "http://vendor.example/") final String comment
			) throws ServiceFault;
	
	/**
	 * Set the order to be handled in the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param tonerOrderId id of the order to set to handled
	 * @param comment a comment that might be sent to the remote agent
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderHandled(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") final String tonerOrderId,
			@WebParam(name = "comment", targetNamespace = "http://vendor.example/") final String comment
			) throws ServiceFault;
	
	/**
	 * Set the OrderRun to be processed in the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param orderRunId id of the run to set to processed
	 * @param packageNo a package number 
	 * @param packageSendDate a package send date
	 * @param transportProvider the name of the transport provider
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderRunProcessed(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") final String orderRunId,
			@WebParam(name = "packageNo", targetNamespace = "http://vendor.example/") final String packageNo,
			@WebParam(name = "packageSendDate", targetNamespace = "http://vendor.example/") final Date packageSendDate,
			@WebParam(name = "transportProvider", targetNamespace = "http://vendor.example/") final String transportProvider
			) throws ServiceFault;
	
	/**
	 * Set the order to be processed in the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param tonerOrderId id of the order to set to processed
	 * @param packageNo a package number 
	 * @param packageSendDate a package send date
	 * @param transportProvider the name of the transport provider
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderProcessed(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") final String tonerOrderId,
			@WebParam(name = "packageNo", targetNamespace = "http://vendor.example/") final String packageNo,
			@WebParam(name = "packageSendDate", targetNamespace = "http://vendor.example/") final Date packageSendDate,
			@WebParam(name = "transportProvider", targetNamespace = "http://vendor.example/") final String transportProvider
			) throws ServiceFault;
	
	/**
	 * Set the OrderRun to be sent on the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param orderRunId id of the run to set to sent
	 * @param packageNo a package number 
	 * @param packageSendDate the date and time when the package has been sent.
	 * @param transportProvider the name of the transport provider to send the orders
	 * @param trackingLink an optional tracking link that can be used to track the package
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderRunSend(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "orderRunId", targetNamespace = "http://vendor.example/") final String orderRunId,
			@WebParam(name = "packageNo", targetNamespace = "http://vendor.example/") final String packageNo,
			@WebParam(name = "packageSendDate", targetNamespace = "http://vendor.example/") final Date packageSendDate,
			@WebParam(name = "transportProvider", targetNamespace = "http://vendor.example/") final String transportProvider,
			@WebParam(name = "trackingLink", targetNamespace = "http://vendor.example/") final String trackingLink
			) throws ServiceFault;
	
	/**
	 * Set the order to be sent on the agent.
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param tonerOrderId id of the order to set to sent
	 * @param packageNo a package number 
	 * @param packageSendDate a package send date
	 * @param transportProvider the name of the transport provider to send the order
	 * @param trackingLink an optional tracking link that can be used to track the package
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerOrderSend(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") final String tonerOrderId,
			@WebParam(name = "packageNo", targetNamespace = "http://vendor.example/") final String packageNo,
			@WebParam(name = "packageSendDate", targetNamespace = "http://vendor.example/") final Date packageSendDate,
			@WebParam(name = "transportProvider", targetNamespace = "http://vendor.example/") final String transportProvider,
			@WebParam(name = "trackingLink", targetNamespace = "http://vendor.example/") final String trackingLink
			) throws ServiceFault;
	
	/**
	 * Set an external order id to an order. The external order id might be linked with the same order on an external
	 * order system.
	 * 
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param tonerOrderId id of the order to set the external id for
	 * @param externalOrderId an external order id
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerExternalOrderId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") final String tonerOrderId,
			@WebParam(name = "externalOrderId", targetNamespace = "http://vendor.example/") final String externalOrderId
			) throws ServiceFault;

	/**
	 * Set delivery data to an order.
	 * 
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param tonerOrderId id of the order to set to delivered
	 * @param deliveryState a delivery state value, e.g. 'delivered', 'not delivered', 'delivery failed', ... 
	 * @param deliveryDate The date and time of the delivery.
	 * @param deliveryPerson name of a person who confirmed a delivery
	 * @throws ServiceFault
	 */
	@WebMethod
	void setCustomerOrderDeliveryState(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "tonerOrderId", targetNamespace = "http://vendor.example/") final String tonerOrderId,
			@WebParam(name = "deliveryState", targetNamespace = "http://vendor.example/") final String deliveryState,
			@WebParam(name = "deliveryDate", targetNamespace = "http://vendor.example/") final Date deliveryDate,
			@WebParam(name = "deliveryPerson", targetNamespace = "http://vendor.example/") final String deliveryPerson
			)
		throws ServiceFault;
	
	/**
	 * Set an external ticket id to a ticket. The external ticket id might be linked with the same ticket on an external
	 * ticket system.
	 * 
	 * @param customerNo the customer number of the customer that should be used for the change
	 * @param ticketId id of the ticket to add the id for
	 * @param externalTicketId an external ticket id
	 * @throws ServiceFault
	 */
	@WebMethod
	public void setCustomerExternalTicketId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") final String customerNo,
			@WebParam(name = "ticketId", targetNamespace = "http://vendor.example/") final String ticketId,
			@WebParam(name = "externalTicketId", targetNamespace = "http://vendor.example/") final String externalTicketId
			) throws ServiceFault;

	/**
	 * Set specific data for the supply widget to the device with the given deviceId.
	 * @param customerNo the customer number of the server this object should belong to
	 * @param deviceId the unique id of the device
	 * @param tonerId the tonerId of the device
	 * @param widgetData the widget data to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerSupplyWidgetDataByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "tonerId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String tonerId,
			@WebParam(name = "widgetData", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final SupplyWidgetData widgetData
			) throws ServiceFault;
	
	/**
	 * Set specific data for the supply widget to the device with the given serialNo.
	 * @param customerNo the customer number of the server this object should belong to
	 * @param serialNo the serialNo of the device
	 * @param tonerId the tonerId of the device
	 * @param widgetData the widget data to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerSupplyWidgetDataBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "tonerId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String tonerId,
			@WebParam(name = "widgetData", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final SupplyWidgetData widgetData
			) throws ServiceFault;
	
	/**
	 * Set specific data for the service widget to the device with the given deviceId.
	 * @param customerNo the customer number of the server this object should belong to
	 * @param deviceId the unique id of the device
	 * @param widgetData the widget data to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceWidgetDataByDeviceId(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "deviceId", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String deviceId,
			@WebParam(name = "widgetData", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final ServiceWidgetData widgetData
			) throws ServiceFault;
	
	/**
	 * Set specific data for the service widget to the device with the given serialNo.
	 * @param customerNo the customer number of the server this object should belong to
	 * @param serialNo the serialNo of the device
	 * @param widgetData the widget data to set
	 * @throws ServiceFault 
	 */
	@WebMethod
	public void setCustomerServiceWidgetDataBySerialNo(
			@WebParam(name = "customerNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String customerNo,
			@WebParam(name = "serialNo", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final String serialNo,
			@WebParam(name = "widgetData", targetNamespace = "http://vendor.example/") @XmlElement(required = true) final ServiceWidgetData widgetData
			) throws ServiceFault;
}
