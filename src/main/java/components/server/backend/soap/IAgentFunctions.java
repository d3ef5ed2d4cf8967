/*
 * Declares the SOAP contract through which remote clients read and change the data held per agent:
 * its devices and their master data, print counters, supply levels, toner orders and order runs,
 * supply changes, tickets, alerts, SNMP and sync settings, recipient groups, device change logs
 * and supply parts. Apart from getClient, getAgents and getAgentByDeviceContractNo, the operations
 * take agentId as their first parameter, and most device-level operations come in pairs keyed
 * either by deviceId or by serialNo. The document/wrapped binding turns each method into an
 * operation whose request element is named after the method and holds one child element per
 * parameter, in declaration order. Each operation declares ServiceFault, which JAX-WS publishes as
 * that operation's SOAP fault. The interface enforces no call order; operations keyed by
 * orderRunId, tonerOrderId, ticketId or supplyChangeId need a key the client already holds.
 */
package components.server.backend.soap;

import components.agent.history.CounterHistoryList;
import components.agent.history.TonerOrderHistory;
import components.common.changedItems.ChangedItem;
import components.common.contacts.Contact;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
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
import components.server.backend.soap.objects.DeviceCounter;
import components.server.backend.soap.objects.DeviceNotifications;
import components.server.backend.soap.objects.SyncConfig;

import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlElement;

/**
 * SOAP-Interface für die Methoden der Anwendung
 */
@WebService(targetNamespace = "http://agentservice.example/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface IAgentFunctions
{
    /**
     * agent Methoden
     */

    /* Agent */

    @WebMethod
    Client getClient() throws ServiceFault;

    @WebMethod
    Agent getAgent(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /* Agent - Geraete */

    @WebMethod
    NetworkDevice getAgentDeviceByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Same agent scope and NetworkDevice result as getAgentDeviceByDeviceId, but the device is
     * selected by serialNo. With the wrapped binding the request element is
     * getAgentDeviceBySerialNo with children agentId and serialNo, and the answer comes back in a
     * getAgentDeviceBySerialNoResponse element.
     */
    @WebMethod
    NetworkDevice getAgentDeviceBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo) throws ServiceFault;

    /**
     * Third lookup variant, keyed by serviceId; it takes the same serviceId element that the
     * setAgentServiceId operations send, so the value written there is the one this lookup matches
     * against.
     */
    @WebMethod
    NetworkDevice getAgentDeviceByServiceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId) throws ServiceFault;

    /**
     * Returns the Device type from the soap.objects package, a separate type from the core
     * NetworkDevice that getAgentDevicesFull returns. The managed filter is a primitive boolean,
     * so if a client omits the element JAXB binds it as false rather than null.
     */
    @WebMethod
    List<Device> getAgentDevices(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                 @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /**
     * Same agentId and managed inputs as getAgentDevices, but each list element is a
     * NetworkDevice, the type the single-device lookups return, so a client can use one mapping
     * for both the list and the single lookups.
     */
    @WebMethod
    List<NetworkDevice> getAgentDevicesFull(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /**
     * Adds a device to the agent from its IP address, host name, serial number, MAC address and a
     * group name, all six required in the schema, and answers with one String in the response
     * wrapper's return element; group assignment here is by name, whereas the
     * assignAgentDeviceGroup operations use a groupId.
     */
    @WebMethod
    String addAgentDevice(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                          @WebParam(name = "ipAddress", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String ipAddress,
                          @WebParam(name = "hostName", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String hostName,
                          @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                          @WebParam(name = "macAddress", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String macAddress,
                          @WebParam(name = "groupName", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String groupName) throws ServiceFault;

    /**
     * Removes the device matched by deviceId; being void, the operation answers with an empty
     * response element on success, and a failure reaches the client only as ServiceFault.
     */
    @WebMethod
    void deleteAgentDeviceByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Serial-number counterpart of deleteAgentDeviceByDeviceId, with the same empty response on
     * success and ServiceFault on failure.
     */
    @WebMethod
    void deleteAgentDeviceBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo) throws ServiceFault;

    /**
     * Sets the managed state by deviceId. Unlike the primitive managed filter of the list
     * operations, this parameter is a boxed Boolean, so Java allows null here even though the
     * schema marks the element required.
     */
    @WebMethod
    void setAgentDeviceManagedByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                         @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Boolean managed) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentDeviceManagedByDeviceId; a schema-valid request carries
     * an explicit true or false in the managed element.
     */
    @WebMethod
    void setAgentDeviceManagedBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                         @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Boolean managed) throws ServiceFault;

    /**
     * Sets the inactive state by deviceId as a boxed Boolean, like managed; the two flags travel
     * in separate operations, so a call for one of them carries no value for the other.
     */
    @WebMethod
    void setAgentDeviceInactiveByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                          @WebParam(name = "inactive", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Boolean inactive) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentDeviceInactiveByDeviceId, taking the same boxed
     * inactive flag.
     */
    @WebMethod
    void setAgentDeviceInactiveBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                          @WebParam(name = "inactive", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Boolean inactive) throws ServiceFault;

    /**
     * Stores a ServiceWidgetData object for the device; JAXB marshals the whole object as the
     * widgetData child element, so the client sends one structured element rather than separate
     * field parameters.
     */
    @WebMethod
    void setAgentServiceWidgetDataByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                             @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                             @WebParam(name = "widgetData", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) ServiceWidgetData widgetData) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentServiceWidgetDataByDeviceId, sending the same
     * widgetData structure.
     */
    @WebMethod
    void setAgentServiceWidgetDataBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                             @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                             @WebParam(name = "widgetData", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) ServiceWidgetData widgetData) throws ServiceFault;

    /**
     * Supply widget data is addressed one level deeper than service widget data: besides the
     * device it needs a tonerId, so each call targets a single supply of the device, the same
     * deviceId and tonerId pair that getAgentTonerByTonerId takes.
     */
    @WebMethod
    void setAgentSupplyWidgetDataByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                            @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId,
                                            @WebParam(name = "widgetData", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) SupplyWidgetData widgetData) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentSupplyWidgetDataByDeviceId; the tonerId is still needed
     * because the serial number selects only the device, not the supply.
     */
    @WebMethod
    void setAgentSupplyWidgetDataBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                            @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId,
                                            @WebParam(name = "widgetData", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) SupplyWidgetData widgetData) throws ServiceFault;

    /**
     * Puts the device into a group identified by groupId, whereas addAgentDevice names its group
     * by groupName; getAgentDeviceGroups is the operation that lists the agent's device groups.
     */
    @WebMethod
    void assignAgentDeviceGroupByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                          @WebParam(name = "groupId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String groupId) throws ServiceFault;

    /**
     * Serial-number counterpart of assignAgentDeviceGroupByDeviceId, with the same groupId
     * element.
     */
    @WebMethod
    void assignAgentDeviceGroupBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                          @WebParam(name = "groupId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String groupId) throws ServiceFault;

    /* Agent - Gerate - Standort/Kontakt */

    @WebMethod
    LocationList getAgentLocations(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Returns the location of one device as a Contact, the same type getAgentLocationByLocationId
     * returns, so a location travels as a contact record on the wire.
     */
    @WebMethod
    Contact getAgentDeviceLocation(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                   @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Resolves a locationId to its Contact; the same locationId element name is what the
     * assignAgentLocation operations send when linking a device to a location.
     */
    @WebMethod
    Contact getAgentLocationByLocationId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "locationId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String locationId) throws ServiceFault;

    /**
     * Writes a Customer object for the agent as a whole; no device key is involved, so one call
     * applies to the agent rather than to a single device.
     */
    @WebMethod
    void setAgentCustomer(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                          @WebParam(name = "customer", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Customer customer) throws ServiceFault;

    /**
     * Sets the device location as free text, in contrast to assignAgentLocationByDeviceId, which
     * links the device to a location through a locationId.
     */
    @WebMethod
    void setAgentLocationByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                    @WebParam(name = "location", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String location) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentLocationByDeviceId, taking the same free-text location.
     */
    @WebMethod
    void setAgentLocationBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                    @WebParam(name = "location", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String location) throws ServiceFault;

    /**
     * Links the device to a location by locationId rather than free text; getAgentLocations
     * returns the agent's LocationList and getAgentLocationByLocationId resolves one id.
     */
    @WebMethod
    void assignAgentLocationByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                       @WebParam(name = "locationId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String locationId) throws ServiceFault;

    @WebMethod
    void assignAgentLocationBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                       @WebParam(name = "locationId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String locationId) throws ServiceFault;

    /**
     * Sets the inventory number by deviceId; like the other single-field setters that follow, it
     * sends one String beside the two keys and answers with an empty response.
     */
    @WebMethod
    void setAgentInventoryNoByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                       @WebParam(name = "inventoryNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String inventoryNo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentInventoryNoByDeviceId.
     */
    @WebMethod
    void setAgentInventoryNoBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                       @WebParam(name = "inventoryNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String inventoryNo) throws ServiceFault;

    /**
     * Sends building, floor and room together as three required strings; the schema requires all
     * three, so a client changing only the room still sends building and floor alongside it.
     */
    @WebMethod
    void setAgentBuildingFloorRoomByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                             @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                             @WebParam(name = "building", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String building,
                                             @WebParam(name = "floor", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String floor,
                                             @WebParam(name = "room", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String room) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentBuildingFloorRoomByDeviceId, with the same three
     * required elements.
     */
    @WebMethod
    void setAgentBuildingFloorRoomBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                             @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                             @WebParam(name = "building", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String building,
                                             @WebParam(name = "floor", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String floor,
                                             @WebParam(name = "room", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String room) throws ServiceFault;

    /**
     * Sets the cost centre by deviceId; for example the request element
     * setAgentCostCentreByDeviceId holds agentId, deviceId and costCentre in that order.
     */
    @WebMethod
    void setAgentCostCentreByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                      @WebParam(name = "costCentre", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String costCentre) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentCostCentreByDeviceId.
     */
    @WebMethod
    void setAgentCostCentreBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                      @WebParam(name = "costCentre", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String costCentre) throws ServiceFault;

    /**
     * Sets the device contact as a plain String, not as the Contact type used for locations, so no
     * structured contact data travels with this call.
     */
    @WebMethod
    void setAgentContactByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                   @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                   @WebParam(name = "contact", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String contact) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentContactByDeviceId, also taking the contact as a plain
     * String.
     */
    @WebMethod
    void setAgentContactBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                   @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                   @WebParam(name = "contact", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String contact) throws ServiceFault;

    /**
     * Sets the operator field by deviceId as a single String.
     */
    @WebMethod
    void setAgentOperatorByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                    @WebParam(name = "operator", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String operator) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentOperatorByDeviceId.
     */
    @WebMethod
    void setAgentOperatorBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                    @WebParam(name = "operator", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String operator) throws ServiceFault;

    /**
     * Sets the sales info text by deviceId as a single String.
     */
    @WebMethod
    void setAgentSalesInfoByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                     @WebParam(name = "salesInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String salesInfo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentSalesInfoByDeviceId.
     */
    @WebMethod
    void setAgentSalesInfoBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                     @WebParam(name = "salesInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String salesInfo) throws ServiceFault;

    /**
     * Sets the administration info text by deviceId as a single String.
     */
    @WebMethod
    void setAgentAdministrationInfoByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                              @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                              @WebParam(name = "administrationInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String administrationInfo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentAdministrationInfoByDeviceId.
     */
    @WebMethod
    void setAgentAdministrationInfoBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                              @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                              @WebParam(name = "administrationInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String administrationInfo) throws ServiceFault;

    /**
     * Sets three reference fields at once; as with building, floor and room, all three are
     * required in the schema, so a schema-valid request carries reference1, reference2 and
     * reference3 even if only one changes.
     */
    @WebMethod
    void setAgentReferencesByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                      @WebParam(name = "reference1", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference1,
                                      @WebParam(name = "reference2", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference2,
                                      @WebParam(name = "reference3", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference3) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentReferencesByDeviceId, with the same three required
     * reference elements.
     */
    @WebMethod
    void setAgentReferencesBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                      @WebParam(name = "reference1", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference1,
                                      @WebParam(name = "reference2", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference2,
                                      @WebParam(name = "reference3", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String reference3) throws ServiceFault;

    /**
     * Sets contract type and number together; contractType is the DeviceContractTypes enum, which
     * JAXB publishes as a string type restricted to the enum's constants, so a value outside that
     * list cannot be represented.
     */
    @WebMethod
    void setAgentContractDataByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                        @WebParam(name = "contractType", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) DeviceContractTypes contractType,
                                        @WebParam(name = "contractNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String contractNo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentContractDataByDeviceId; its contractNo element has the
     * same name as the one getAgentByDeviceContractNo takes to find an agent without an agentId.
     */
    @WebMethod
    void setAgentContractDataBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                        @WebParam(name = "contractType", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) DeviceContractTypes contractType,
                                        @WebParam(name = "contractNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String contractNo) throws ServiceFault;

    /**
     * Sets the customer info text by deviceId; this is per-device text, separate from the
     * agent-wide Customer object written by setAgentCustomer.
     */
    @WebMethod
    void setAgentCustomerInfoByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                        @WebParam(name = "customerInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String customerInfo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentCustomerInfoByDeviceId.
     */
    @WebMethod
    void setAgentCustomerInfoBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                        @WebParam(name = "customerInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String customerInfo) throws ServiceFault;

    /**
     * Writes the serviceId that the ByServiceId operations for device, counter, counter history,
     * toners and level history take as their lookup key.
     */
    @WebMethod
    void setAgentServiceIdByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                     @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentServiceIdByDeviceId, writing the same serviceId key.
     */
    @WebMethod
    void setAgentServiceIdBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                     @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId) throws ServiceFault;

    /**
     * Sets the service info text by deviceId as a single String.
     */
    @WebMethod
    void setAgentServiceInfoByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                       @WebParam(name = "serviceInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceInfo) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentServiceInfoByDeviceId.
     */
    @WebMethod
    void setAgentServiceInfoBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                       @WebParam(name = "serviceInfo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceInfo) throws ServiceFault;

    /**
     * Sets the service partner text by deviceId as a single String.
     */
    @WebMethod
    void setAgentServicePartnerByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                          @WebParam(name = "servicePartner", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String servicePartner) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentServicePartnerByDeviceId.
     */
    @WebMethod
    void setAgentServicePartnerBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                          @WebParam(name = "servicePartner", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String servicePartner) throws ServiceFault;

    /**
     * Stores a DeviceNotifications structure for the device; the getAgentDeviceNotifications
     * operations return the same type, so a client can read, change and send back one object.
     */
    @WebMethod
    void setAgentDeviceNotificationsByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                               @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                               @WebParam(name = "notifications", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) DeviceNotifications notifications) throws ServiceFault;

    /**
     * Serial-number counterpart of setAgentDeviceNotificationsByDeviceId, sending the same
     * DeviceNotifications structure.
     */
    @WebMethod
    void setAgentDeviceNotificationsBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                               @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                               @WebParam(name = "notifications", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) DeviceNotifications notifications) throws ServiceFault;

    /**
     * Reads the DeviceNotifications for a device by deviceId, the same type the
     * setAgentDeviceNotifications operations send.
     */
    @WebMethod
    DeviceNotifications getAgentDeviceNotificationsByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                              @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Serial-number counterpart of getAgentDeviceNotificationsByDeviceId.
     */
    @WebMethod
    DeviceNotifications getAgentDeviceNotificationsBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                              @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo) throws ServiceFault;

    /* Agent - Gerate - Druckzaehler */

    @WebMethod
    PrintCounter getAgentCounterByCounterId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "counterId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int counterId) throws ServiceFault;

    /**
     * Returns one PrintCounter for the device, whereas getAgentCounterByCounterId takes a
     * primitive int counterId; here the key is the String deviceId.
     */
    @WebMethod
    PrintCounter getAgentCounterByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Serial-number variant of the single-counter lookup, with the same PrintCounter result.
     */
    @WebMethod
    PrintCounter getAgentCounterBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo) throws ServiceFault;

    /**
     * serviceId variant of the single-counter lookup, keyed by the value the setAgentServiceId
     * operations write.
     */
    @WebMethod
    PrintCounter getAgentCounterByServiceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                            @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId) throws ServiceFault;

    /* Agent - Geraet - Druckzaehler */

    @WebMethod
    List<PrintCounter> getAgentCounters(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /* Agent - Geraete - Druckzaehler - Historie */

    @WebMethod
    List<PrintCounter> getAgentCounterHistory(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                              @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                              @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Counter history of one device between two java.util.Date bounds; JAXB sends each as
     * xs:dateTime, so the time of day is part of both bounds, not just the calendar day.
     */
    @WebMethod
    List<PrintCounter> getAgentCounterHistoryByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                        @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                        @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                        @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Serial-number variant of the device counter history, with the same startDate and endDate
     * bounds.
     */
    @WebMethod
    List<PrintCounter> getAgentCounterHistoryBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                        @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                                        @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                        @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * serviceId variant of the device counter history, with the same date bounds.
     */
    @WebMethod
    List<PrintCounter> getAgentCounterHistoryByServiceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                         @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId,
                                                         @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                         @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Unlike the other history calls, this takes a single date plus an incUnmanaged flag and
     * returns a CounterHistoryList object rather than a List; incUnmanaged is a primitive boolean,
     * so an omitted element binds as false.
     */
    @WebMethod
    CounterHistoryList getAgentCounterLevelHistory(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                   @WebParam(name = "date", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date date,
                                                   @WebParam(name = "incUnmanaged", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean incUnmanaged) throws ServiceFault;

    /* Agent - Geraete - Verbrauchsmittel/Alarme */

    @WebMethod
    List<Toner> getAgentSupplies(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                 @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /**
     * Returns TonerLevel entries under the same managed filter as getAgentSupplies, which returns
     * the Toner entries; a client needing both makes two calls with the same filter value.
     */
    @WebMethod
    List<TonerLevel> getAgentSupplyLevels(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /**
     * Returns DeviceAlert entries under the same managed filter as the supply operations;
     * getAgentAlertsByDeviceId narrows alerts to one device instead of filtering by managed state.
     */
    @WebMethod
    List<DeviceAlert> getAgentAlerts(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                     @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /* Agent - Geraet - Druckzaehler */

    @WebMethod
    DeviceCounter getAgentCounterByDeviceIdDate(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                @WebParam(name = "counterDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date counterDate,
                                                @WebParam(name = "startCounter", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean startCounter) throws ServiceFault;

    /* Agent - Geraete - Druckzaehler */

    @WebMethod
    List<DeviceCounter> getAgentCountersByDate(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                               @WebParam(name = "counterDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date counterDate,
                                               @WebParam(name = "startCounter", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean startCounter) throws ServiceFault;

    /* Agent - Vertragsnummer */

    @WebMethod
    Agent getAgentByDeviceContractNo(@WebParam(name = "contractNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String contractNo) throws ServiceFault;

    /* Druckmittel */

    @WebMethod
    List<Toner> getAgentTonersByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Selects one Toner by tonerId within one device; the same deviceId and tonerId pair selects a
     * TonerLevel in getAgentTonerLevelByTonerId and widget data in
     * setAgentSupplyWidgetDataByDeviceId.
     */
    @WebMethod
    Toner getAgentTonerByTonerId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                 @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                 @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId) throws ServiceFault;

    /**
     * Serial-number counterpart of getAgentTonersByDeviceId, returning all Toner entries of that
     * device.
     */
    @WebMethod
    List<Toner> getAgentTonersBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo) throws ServiceFault;

    /**
     * Returns a TonerLevel for a deviceId and tonerId pair, whereas getAgentTonerLevelByLevelId
     * reaches a level through its own int id.
     */
    @WebMethod
    TonerLevel getAgentTonerLevelByTonerId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                           @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId) throws ServiceFault;

    /**
     * Looks up a level by its numeric tonerLevelId without any device key; the primitive int binds
     * as 0 if a client omits the element.
     */
    @WebMethod
    TonerLevel getAgentTonerLevelByLevelId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "tonerLevelId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int tonerLevelId) throws ServiceFault;

    /**
     * serviceId variant of the per-device toner list, keyed by the value the setAgentServiceId
     * operations write.
     */
    @WebMethod
    List<Toner> getAgentTonersByServiceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId) throws ServiceFault;

    /**
     * Returns the agent's Toner entries with only agentId as input, so no managed filter applies,
     * unlike getAgentSupplies.
     */
    @WebMethod
    List<Toner> getAgentToners(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /* Verbrauchsmittel - Historie */

    @WebMethod
    List<TonerLevel> getAgentLevelHistoryByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                    @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                    @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId,
                                                    @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                    @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Serial-number variant of the level history for one supply of one device between startDate
     * and endDate.
     */
    @WebMethod
    List<TonerLevel> getAgentLevelHistoryBySerialNo(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                    @WebParam(name = "serialNo", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serialNo,
                                                    @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId,
                                                    @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                    @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * serviceId variant of the per-supply level history, with the same tonerId and date bounds.
     */
    @WebMethod
    List<TonerLevel> getAgentLevelHistoryByServiceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                     @WebParam(name = "serviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceId,
                                                     @WebParam(name = "tonerId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerId,
                                                     @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                     @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Agent-wide level history over the date range, without device or tonerId; the device-scoped
     * variants add both keys.
     */
    @WebMethod
    List<TonerLevel> getAgentLevelHistory(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                          @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /* Druckmittel - Bestellungshistorie */

    @WebMethod
    List<TonerOrderHistory> getAgentOrderHistory(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                 @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                                 @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /**
     * Second order-history operation over the same startDate and endDate; it returns TonerOrder
     * objects, the type the other order calls use, whereas getAgentOrderHistory returns
     * TonerOrderHistory entries.
     */
    @WebMethod
    List<TonerOrder> getAgentOrderHistory2(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "startDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date startDate,
                                           @WebParam(name = "endDate", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date endDate) throws ServiceFault;

    /* Druckmittel - Auftragshistorie */

    @WebMethod
    List<OrderRun> getAgentOrderRuns(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Order runs bounded by an int days count; a client omitting the element gets the primitive
     * default 0 bound into days.
     */
    @WebMethod
    List<OrderRun> getAgentOrderRunsDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Order runs bounded by a since date instead of a days count; since travels as xs:dateTime, so
     * its time of day counts.
     */
    @WebMethod
    List<OrderRun> getAgentOrderRunsSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /* Druckmittel - Auftraege */

    @WebMethod
    List<TonerOrder> getAgentOrdersByRunId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String orderRunId) throws ServiceFault;

    /* Druckmittel - Auftrag setzen */

    @WebMethod
    void markAgentOrderRunSoapHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String orderRunId) throws ServiceFault;

    /**
     * Counterpart of markAgentOrderRunSoapHandled for one orderRunId; both take the run id as a
     * String.
     */
    @WebMethod
    void markAgentOrderRunSoapUnhandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String orderRunId) throws ServiceFault;

    @WebMethod
    void setAgentOrderRunHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                 @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") String orderRunId,
                                 @WebParam(name = "comment", targetNamespace = "http://agentservice.example/") String comment) throws ServiceFault;

    /**
     * Records package number, send date and transport provider for a run; none of the four
     * elements is required in the schema, so each may reach the implementation as null.
     */
    @WebMethod
    void setAgentOrderRunProcessed(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                   @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") String orderRunId,
                                   @WebParam(name = "packageNo", targetNamespace = "http://agentservice.example/") String packageNo,
                                   @WebParam(name = "packageSendDate", targetNamespace = "http://agentservice.example/") Date packageSendDate,
                                   @WebParam(name = "transportProvider", targetNamespace = "http://agentservice.example/") String transportProvider) throws ServiceFault;

    /**
     * Same fields as setAgentOrderRunProcessed plus trackingLink; as there, every element may be
     * omitted by the client and arrive as null.
     */
    @WebMethod
    void setAgentOrderRunSend(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                              @WebParam(name = "orderRunId", targetNamespace = "http://agentservice.example/") String orderRunId,
                              @WebParam(name = "packageNo", targetNamespace = "http://agentservice.example/") String packageNo,
                              @WebParam(name = "packageSendDate", targetNamespace = "http://agentservice.example/") Date packageSendDate,
                              @WebParam(name = "transportProvider", targetNamespace = "http://agentservice.example/") String transportProvider,
                              @WebParam(name = "trackingLink", targetNamespace = "http://agentservice.example/") String trackingLink) throws ServiceFault;

    /* Druckmittel - Auftrag - Historie */

    @WebMethod
    List<TonerOrder> getAgentOrders(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed) throws ServiceFault;

    /**
     * Adds an int days bound to the managed filter of getAgentOrders; the request wrapper orders
     * its children as agentId, managed, days.
     */
    @WebMethod
    List<TonerOrder> getAgentOrdersDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                        @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed,
                                        @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Date-based counterpart of getAgentOrdersDays, whose request carries agentId, managed and
     * since.
     */
    @WebMethod
    List<TonerOrder> getAgentOrdersSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "managed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean managed,
                                         @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /* Druckmittel - Auftraege - Historie */

    @WebMethod
    List<TonerOrder> getAgentOrdersByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                              @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                              @WebParam(name = "markHandled", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean markHandled) throws ServiceFault;

    /**
     * Device-scoped orders with a days bound; the request carries agentId, deviceId, markHandled
     * and days in that order, and markHandled is a primitive boolean that binds as false when
     * omitted.
     */
    @WebMethod
    List<TonerOrder> getAgentOrdersByDeviceIdDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                  @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                  @WebParam(name = "markHandled", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean markHandled,
                                                  @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Same as getAgentOrdersByDeviceIdDays but bounded by a since date instead of a days count.
     */
    @WebMethod
    List<TonerOrder> getAgentOrdersByDeviceIdSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                   @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                   @WebParam(name = "markHandled", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean markHandled,
                                                   @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /* Druckmittel - Auftrag */

    @WebMethod
    TonerOrder getAgentOrderByOrderId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "orderId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String orderId) throws ServiceFault;

    /**
     * Marks one order handled using both deviceId and tonerOrderId, whereas setAgentOrderHandled
     * takes tonerOrderId without a device plus a comment.
     */
    @WebMethod
    void markAgentOrderHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                               @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                               @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String tonerOrderId) throws ServiceFault;

    /**
     * Its parameters, like those of the order-run setters, carry no required flag, so agentId,
     * tonerOrderId and comment may each be omitted and arrive as null.
     */
    @WebMethod
    void setAgentOrderHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                              @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                              @WebParam(name = "comment", targetNamespace = "http://agentservice.example/") String comment) throws ServiceFault;

    /**
     * Per-order counterpart of setAgentOrderRunProcessed, taking the same package number, send
     * date and transport provider, all optional in the schema.
     */
    @WebMethod
    void setAgentOrderProcessed(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                                @WebParam(name = "packageNo", targetNamespace = "http://agentservice.example/") String packageNo,
                                @WebParam(name = "packageSendDate", targetNamespace = "http://agentservice.example/") Date packageSendDate,
                                @WebParam(name = "transportProvider", targetNamespace = "http://agentservice.example/") String transportProvider) throws ServiceFault;

    /**
     * Per-order counterpart of setAgentOrderRunSend, adding trackingLink to the processed fields,
     * all optional in the schema.
     */
    @WebMethod
    void setAgentOrderSend(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                           @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                           @WebParam(name = "packageNo", targetNamespace = "http://agentservice.example/") String packageNo,
                           @WebParam(name = "packageSendDate", targetNamespace = "http://agentservice.example/") Date packageSendDate,
                           @WebParam(name = "transportProvider", targetNamespace = "http://agentservice.example/") String transportProvider,
                           @WebParam(name = "trackingLink", targetNamespace = "http://agentservice.example/") String trackingLink) throws ServiceFault;

    /**
     * Attaches an external order id to one toner order; the element is not required, so a client
     * may send it empty or leave it out.
     */
    @WebMethod
    void setAgentExternalOrderId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                 @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                                 @WebParam(name = "externalOrderId", targetNamespace = "http://agentservice.example/") String externalOrderId) throws ServiceFault;

    /**
     * Sets a comment on one toner order, separate from the comment sent with setAgentOrderHandled;
     * all three elements are optional in the schema.
     */
    @WebMethod
    void setAgentOrderComment(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                              @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                              @WebParam(name = "comment", targetNamespace = "http://agentservice.example/") String comment) throws ServiceFault;

    /**
     * Sends delivery state as a String, delivery date as xs:dateTime and delivery person together;
     * none is schema-required, so a partial update arrives with nulls in the omitted fields.
     */
    @WebMethod
    void setAgentOrderDeliveryState(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                    @WebParam(name = "tonerOrderId", targetNamespace = "http://agentservice.example/") String tonerOrderId,
                                    @WebParam(name = "deliveryState", targetNamespace = "http://agentservice.example/") String deliveryState,
                                    @WebParam(name = "deliveryDate", targetNamespace = "http://agentservice.example/") Date deliveryDate,
                                    @WebParam(name = "deliveryPerson", targetNamespace = "http://agentservice.example/") String deliveryPerson) throws ServiceFault;

    /* Verbrauchsmittel - Wechsel */

    @WebMethod
    List<TonerChange> getAgentTonerChanges(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Supply changes bounded by an int days count, which binds as 0 if the element is omitted.
     */
    @WebMethod
    List<TonerChange> getAgentTonerChangesDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                               @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Supply changes bounded by a since date, the Date-based alternative to
     * getAgentTonerChangesDays.
     */
    @WebMethod
    List<TonerChange> getAgentTonerChangesSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /* Verbrauchsmittel - Wechsel - Setzen */

    @WebMethod
    void markAgentTonerChangeSoapHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                         @WebParam(name = "supplyChangeId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int supplyChangeId) throws ServiceFault;

    /**
     * Counterpart of markAgentTonerChangeSoapHandled; supplyChangeId is a primitive int here,
     * unlike the String ids used for orders, runs and tickets.
     */
    @WebMethod
    void markAgentTonerChangeSoapUnhandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                           @WebParam(name = "supplyChangeId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int supplyChangeId) throws ServiceFault;

    /* Tickets */

    @WebMethod
    List<Ticket> getAgentTickets(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                 @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Takes the same agentId and days inputs as getAgentTickets and returns the same Ticket list
     * type, so both share one client-side mapping.
     */
    @WebMethod
    List<Ticket> getAgentTicketsUnhandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Fetches one Ticket by its String ticketId, the same key the ticket mark and status
     * operations take.
     */
    @WebMethod
    Ticket getAgentTicket(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                          @WebParam(name = "ticketId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String ticketId) throws ServiceFault;

    /**
     * Marks one ticket handled by ticketId; the matching reverse operation is
     * markAgentTicketSoapUnhandled.
     */
    @WebMethod
    void markAgentTicketSoapHandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                    @WebParam(name = "ticketId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String ticketId) throws ServiceFault;

    /**
     * Counterpart of markAgentTicketSoapHandled for the same ticketId.
     */
    @WebMethod
    void markAgentTicketSoapUnhandled(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                      @WebParam(name = "ticketId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String ticketId) throws ServiceFault;

    /**
     * Sets a service status string and a boxed Boolean ticketClosed in one call; both are
     * schema-required, so a schema-valid request states the closed flag each time the status is
     * sent.
     */
    @WebMethod
    void setAgentTicketStatus(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                              @WebParam(name = "ticketId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String ticketId,
                              @WebParam(name = "serviceStatus", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String serviceStatus,
                              @WebParam(name = "ticketClosed", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Boolean ticketClosed) throws ServiceFault;

    /**
     * Stores an external ticket id; as with the order setters, its elements carry no required flag
     * and may arrive as null.
     */
    @WebMethod
    void setAgentExternalTicketId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") String agentId,
                                  @WebParam(name = "ticketId", targetNamespace = "http://agentservice.example/") String ticketId,
                                  @WebParam(name = "externalTicketId", targetNamespace = "http://agentservice.example/") String externalTicketId) throws ServiceFault;

    /* SNMP */

    @WebMethod
    SnmpConfig getAgentSnmpConfig(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Writes a full SnmpConfig object; getAgentSnmpConfig returns the same type, so a change is
     * sent as a whole structure rather than per field.
     */
    @WebMethod
    void setAgentSnmpConfig(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                            @WebParam(name = "snmpConfig", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) SnmpConfig snmpConfig) throws ServiceFault;

    /**
     * Returns a primitive boolean for the agent, so the response element holds true or false
     * rather than being absent.
     */
    @WebMethod
    boolean getAgentSnmpOIDTotals(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Counterpart of getAgentSnmpOIDTotals; this flag travels outside SnmpConfig, so changing it
     * does not require sending the whole configuration.
     */
    @WebMethod
    void setAgentSnmpOIDTotals(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                               @WebParam(name = "oidTotals", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) boolean oidTotals) throws ServiceFault;

    /* Alerts */

    @WebMethod
    List<DeviceAlert> getAgentAlertsByDeviceId(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                               @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId) throws ServiceFault;

    /**
     * Adds an int days bound to getAgentAlertsByDeviceId; omitting the element binds days as 0.
     */
    @WebMethod
    List<DeviceAlert> getAgentAlertsByDeviceIdDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                   @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                   @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /* Verknuepfte Agents */

    @WebMethod
    List<Agent> getLinkedAgents(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /* Agents */

    @WebMethod
    List<Agent> getAgents() throws ServiceFault;

    /**
     * Lists the agent's device groups as one GroupList object rather than a List; the
     * assignAgentDeviceGroup operations refer to a group by groupId.
     */
    @WebMethod
    GroupList getAgentDeviceGroups(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /* Sync Server */

    @WebMethod
    void setAgentSyncServerConfig(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                  @WebParam(name = "syncConfig", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) SyncConfig syncConfig) throws ServiceFault;

    /**
     * Reads the SyncConfig for the agent, the same type setAgentSyncServerConfig sends.
     */
    @WebMethod
    SyncConfig getAgentSyncServerConfig(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /* Recipient Groups */

    @WebMethod
    List<RecipientGroup> getAgentRecipientGroups(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId) throws ServiceFault;

    /**
     * Fetches one RecipientGroup by groupId; this groupId shares only its element name with the
     * device-group groupId of assignAgentDeviceGroup, since the two operations return different
     * types.
     */
    @WebMethod
    RecipientGroup getAgentRecipientGroup(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                          @WebParam(name = "groupId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String groupId) throws ServiceFault;

    /* Geraeteaenderungen */

    @WebMethod
    List<ChangedItem> getAgentDeviceChangesSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                 @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /**
     * Device-scoped variant of getAgentDeviceChangesSince, adding deviceId between agentId and
     * since in the request.
     */
    @WebMethod
    List<ChangedItem> getAgentDeviceChangesByDeviceIdSince(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                           @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                           @WebParam(name = "since", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) Date since) throws ServiceFault;

    /**
     * Agent-wide change items bounded by an int days count instead of a since date.
     */
    @WebMethod
    List<ChangedItem> getAgentDeviceChangesDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /**
     * Device-scoped variant of getAgentDeviceChangesDays, with request children agentId, deviceId
     * and days.
     */
    @WebMethod
    List<ChangedItem> getAgentDeviceChangesByDeviceIdDays(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                                          @WebParam(name = "deviceId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String deviceId,
                                                          @WebParam(name = "days", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) int days) throws ServiceFault;

    /* Supply Parts */

    @WebMethod
    SupplyPartList getAgentSupplyParts(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                       @WebParam(name = "manufacturer", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String manufacturer,
                                       @WebParam(name = "model", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String model) throws ServiceFault;

    /**
     * Sends one SupplyPart and receives a SupplyPart back, unlike the other setters, which return
     * nothing; getAgentSupplyParts reads parts filtered by manufacturer and model.
     */
    @WebMethod
    SupplyPart setAgentSupplyPart(@WebParam(name = "agentId", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) String agentId,
                                  @WebParam(name = "supplyPart", targetNamespace = "http://agentservice.example/") @XmlElement(required = true) SupplyPart supplyPart) throws ServiceFault;

}
