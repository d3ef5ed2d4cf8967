/*
 * Exposes per-agent operations of a SOAP service. Each public method resolves an agent from an id,
 * usually locates one device, toner, order or ticket in that agent's handlers or store, reads or
 * changes it, and writes changes back through the agent's store handler. Almost every method calls
 * checkLicense with some of its arguments before its try block, so license failures never pass the
 * handlers below. Inside, a ServiceFault goes through SoapErrorHandler and is rethrown as is,
 * while any other exception is logged the same way and replaced by a ServiceFault with code 500.
 * Most setters exist for deviceId and serialNo with matching bodies, treat a lone "-" as a request
 * to clear the text, compare before writing, and call updateTimestamp before persisting. Several
 * order, order-run, toner-change and ticket listings drop entries recorded as SOAP-handled in
 * StoreManager, and some listings hold the agent's interface lock until a finally block releases
 * it.
 */
package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.contacts.Client;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.TonerOrder;
import components.core.device.enums.TrackingWarningFlags;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.netscan.ScanSettings;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;
import components.common.mapper.StoreMapper;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.server.backend.soap.objects.DeviceCounter;
import java.sql.ResultSet;
import java.sql.Statement;
import components.agent.history.CounterHistory;
import components.agent.history.CounterHistoryList;
import components.agent.history.TCounterHistory;
import components.common.contacts.Contact;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.device.enums.CounterTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.server.backend.soap.objects.Device;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import components.agent.history.TonerOrderHistory;
import components.agent.statistics.TonerStatistics;
import components.base.log.LogManager;
import components.core.device.OrderRun;
import components.core.device.TonerChange;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerOrderList;
import components.core.history.HistoryList;
import components.server.manager.StoreManager;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.SupplyPartList;
import components.core.device.tickets.Ticket;
import components.core.device.enums.FetchTypes;
import components.server.backend.soap.objects.DeviceNotifications;
import components.core.device.SupplyPart;
import components.server.backend.soap.objects.SyncConfig;
import components.core.contacts.RecipientGroup;
import components.common.changedItems.ChangedItem;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

    @Resource
    private WebServiceContext ctx;

    /**
     * Returns the server's own client contact through ContactManager.getClientSafe. Both license
     * arguments are empty strings because no agent or device takes part. There is a single catch
     * block here, so any exception from the lookup is logged and turned into a generic 500 fault
     * with the full exception text as detail.
     */
    @Override
    public Client getClient() throws ServiceFault {
        checkLicense("", "");

        try {
            return ContactManager.getInstance().getClientSafe();
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Validates that the device belongs to the resolved agent before touching the order, then
     * loads the order by its id from the agent's store. The store lookup uses the order id alone;
     * the device is not used to find the order and only travels on to markHandled together with
     * the agent and the order. An unknown order id gives fault 201 here, whereas
     * getAgentOrderByOrderId reports the same case with code 200.
     */
    @Override
    public void markAgentOrderHandled(String agentId, String deviceId, String tonerOrderId) throws ServiceFault {
        checkLicense(agentId, deviceId, tonerOrderId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            TonerOrder order = handler.getTonerOrder(tonerOrderId);
            if (order == null)
                throw new ServiceFault("201", "Order not found", "Function: markAgentOrderHandled() Unknown tonerOrderId: " + tonerOrderId + " Agent: " + agent.getAgent().agentId);
            markHandled(agent.getAgent(), device, order);
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error in Function: markAgentOrderHandled()", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Registers a device by hand as a managed device and returns the id found in device.deviceId
     * after handleFoundDevice has processed it. At least one of ipAddress and hostName and at
     * least one of serialNo and macAddress must be non-empty in the SOAP sense, otherwise fault
     * 101 names the missing pair. Before anything is created the agent's managed and then
     * unmanaged devices are searched, and any match refuses the call with fault 109.
     */
    @Override
    public String addAgentDevice(String agentId, String ipAddress, String hostName, String serialNo, String macAddress, String groupName) throws ServiceFault {
        checkLicense(agentId, ipAddress, serialNo);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            // The outer test covers the address pair and the inner test the identity pair; the
            // else branches at the end throw for whichever failed, and the address pair is
            // reported first when both pairs are empty.
            if (!StringUtils.isNullOrEmptySOAP(ipAddress) || !StringUtils.isNullOrEmptySOAP(hostName)) {
                if (!StringUtils.isNullOrEmptySOAP(serialNo) || !StringUtils.isNullOrEmptySOAP(macAddress)) {
                    NetworkDevice oldDevice = null;

                    // Lookups run in the order IP, MAC, serial number, hostname, each managed list
                    // before the unmanaged one. Each later step runs only while nothing has been
                    // found and only for a supplied value, so the first match wins. Example: a
                    // device whose IP is already known is rejected by the IP lookup, whatever MAC
                    // or serial the call carries.
                    if (!StringUtils.isNullOrEmptySOAP(ipAddress)) {
                        oldDevice = devices.getManagedDevices().getByIp(ipAddress);
                        if (oldDevice == null)
                            oldDevice = devices.getUnmanagedDevices().getByIp(ipAddress);
                    }

                    if (oldDevice == null && !StringUtils.isNullOrEmptySOAP(macAddress)) {
                        oldDevice = devices.getManagedDevices().getByMac(macAddress);
                        if (oldDevice == null)
                            oldDevice = devices.getUnmanagedDevices().getByMac(macAddress);
                    }

                    if (oldDevice == null && !StringUtils.isNullOrEmptySOAP(serialNo)) {
                        oldDevice = devices.getManagedDevices().getBySerialNo(serialNo);
                        if (oldDevice == null)
                            oldDevice = devices.getUnmanagedDevices().getBySerialNo(serialNo);
                    }

                    if (oldDevice == null && !StringUtils.isNullOrEmptySOAP(hostName)) {
                        oldDevice = devices.getManagedDevices().getByHostname(hostName);
                        if (oldDevice == null)
                            oldDevice = devices.getUnmanagedDevices().getByHostname(hostName);
                    }

                    if (oldDevice != null) {
                        throw new ServiceFault("109", "Failed to add Device", "Device already exists");
                    }

                    // The PrintDevice is attached at once because the serial number is stored on
                    // it two lines below. The NotScanned tracking flag is ORed into the existing
                    // flags, so any flag bits the constructor set are kept.
                    NetworkDevice device = new NetworkDevice(agentId);
                    device.printDevice = new PrintDevice(device);
                    device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
                    device.hostName = hostName;
                    device.ipAddress = ipAddress;
                    device.macAddress = macAddress;
                    device.printDevice.serialNo = serialNo;
                    device.managed = true;
                    // Fix-ups
                    if (StringUtils.isNullOrEmptySOAP(device.hostName)) {
                        device.hostName = device.ipAddress;
                    }
                    if (StringUtils.isNullOrEmptySOAP(device.name)) {
                        device.name = device.ipAddress;
                    }
                    // A groupName that getGroupId cannot resolve puts the device into group 0
                    // instead of failing the call; with no groupName at all the group id set by
                    // the constructor stays as it is.
                    if (!StringUtils.isNullOrEmptySOAP(groupName)) {
                        device.groupId = devices.getGroupId(groupName);
                        if (StringUtils.isNullOrEmpty(device.groupId)) {
                            device.groupId = "0";
                        }
                    }
                    // The added timestamp is taken from the current wall clock at registration
                    // time.
                    device.deviceAdded = new Timestamp(new Date().getTime());
                    if (StringUtils.isNullOrEmptySOAP(device.macAddress)) {
                        device.macAddress = device.hostName;
                    }

                    // A new ScanSettings object is built from the agent's network config, and only
                    // this object gets assignNewToGroup false and scanGroupHandling 0 before it is
                    // passed to handleFoundDevice together with the managed flag.
                    ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agent.getAgent().agentId).getNetworkConfig());
                    scanSettings.assignNewToGroup = false;
                    scanSettings.scanGroupHandling = 0;
                    devices.handleFoundDevice(device, device.managed, scanSettings);

                    // The id is read only after handleFoundDevice has worked on the same object,
                    // so whatever id the device carries at that point is what the caller gets
                    // back.
                    return device.deviceId;
                } else {
                    throw new ServiceFault("101", "Failed to add Device", "Missing/Empty Parameter serialNo/macAddress");
                }
            } else {
                throw new ServiceFault("101", "Failed to add Device", "Missing/Empty Parameter ipAddress/hostName");
            }
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error in Function: assignAgentDeviceGroupByDeviceId()", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Moves a device into a device group. An empty groupId means group 0, which is accepted
     * without a lookup; any other id must exist in the agent's group list, otherwise fault 218.
     * The change is applied only if the SOAP interface config allows group assignment, and either
     * allows overriding or the device is still in group 0, and the id actually differs. Disallowed
     * or redundant calls therefore return without error and without a write.
     */
    @Override
    public void assignAgentDeviceGroupByDeviceId(String agentId, String deviceId, String groupId) throws ServiceFault {
        checkLicense(agentId, deviceId, groupId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            if (StringUtils.isNullOrEmpty(groupId)) {
                groupId = "0";
            }
            // Example: override disabled, device in group 5, request for existing group 7. The
            // group check passes and assignment is allowed, but the device is not in group 0, so
            // nothing changes and the caller sees success.
            if ((devices.getDeviceGroups().getById(groupId) != null) || (groupId.equals("0"))) {
                if (ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
                    if (ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
                        // The case-insensitive comparison with the current id avoids a timestamp
                        // bump and a store write when the device already sits in the requested
                        // group.
                        if (!groupId.equalsIgnoreCase(device.groupId)) {
                            device.groupId = groupId;
                            device.updateTimestamp();
                            handler.persistDevice(device);
                        }
                    }
                }
            } else
                throw new ServiceFault("218", "DeviceGroup not found", "Function: assignAgentDeviceGroupByDeviceId() Unknown groupId: " + groupId + " Agent: " + agent.getAgent().agentId);
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error in Function: assignAgentDeviceGroupByDeviceId()", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Same rules and fault codes as assignAgentDeviceGroupByDeviceId; only the device is found by
     * serial number through getAgentAndDeviceBySerialNo before the group checks run.
     */
    @Override
    public void assignAgentDeviceGroupBySerialNo(String agentId, String serialNo, String groupId) throws ServiceFault {
        checkLicense(agentId, serialNo, groupId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            if (StringUtils.isNullOrEmpty(groupId)) {
                groupId = "0";
            }
            if ((devices.getDeviceGroups().getById(groupId) != null) || (groupId.equals("0"))) {
                if (ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
                    if (ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
                        if (!groupId.equalsIgnoreCase(device.groupId)) {
                            device.groupId = groupId;
                            device.updateTimestamp();
                            handler.persistDevice(device);
                        }
                    }
                }
            } else
                throw new ServiceFault("218", "DeviceGroup not found", "Function: assignAgentDeviceGroupBySerialNo() Unknown groupId: " + groupId + " Agent: " + agent.getAgent().agentId);
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Links a device to a location contact by setting contactId. An empty locationId becomes -1,
     * which is accepted without a lookup. Unlike the group assignment, the config switch is tested
     * before the location check, so with location assignment disabled even an unknown id returns
     * quietly. The write happens only for a different id and only when overriding is allowed or
     * the device's contactId is still -1.
     */
    @Override
    public void assignAgentLocationByDeviceId(String agentId, String deviceId, String locationId) throws ServiceFault {
        checkLicense(agentId, deviceId, locationId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            IContactHandler contacts = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId);
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            if (StringUtils.isNullOrEmpty(locationId)) {
                locationId = "-1";
            }
            if (ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
                if ((contacts.getLocations().getById(locationId) != null) || (locationId.equals("-1"))) {
                    if (!locationId.equalsIgnoreCase(device.contactId)) {
                        if (ConfigManager.getSoapInterfaceConfig().isAllowLocationOverride() || device.contactId.equals("-1")) {
                            device.contactId = locationId;
                            // This block runs only when the runtime class's simple name is
                            // Success; a plain AgentFunctions instance reports its own name and
                            // skips it. Inside, the test reduces to: group assignment allowed and
                            // either override allowed or the device still in group 0. The group
                            // whose location id matches is then used, and no match leaves groupId
                            // unchanged.
                            if (this.getClass().getSimpleName().equals("Success")) {
                                if ((ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) &&
                                        ((!ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() && device.groupId.equals("0")) ||
                                                (ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride()))) {
                                    DeviceGroup group = devices.getDeviceGroups().getByLocationId(locationId);
                                    if (group != null)
                                        device.groupId = group.groupId;
                                }
                            }
                            // contactId has already been changed at this point, so one timestamp
                            // update and one persist cover both the location and any group taken
                            // from it.
                            device.updateTimestamp();
                            handler.persistDevice(device);
                        }
                    }
                } else
                    throw new ServiceFault("219", "Location not found", "Function: assignAgentLocationByDeviceId() Unknown locationId: " + locationId + " Agent: " + agent.getAgent().agentId);
            }
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Same flow and fault codes as assignAgentLocationByDeviceId, with the device located by
     * serial number; the group-from-location step carries the same runtime class name condition.
     */
    @Override
    public void assignAgentLocationBySerialNo(String agentId, String serialNo, String locationId) throws ServiceFault {
        checkLicense(agentId, serialNo, locationId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            IContactHandler contacts = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId);
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            if (StringUtils.isNullOrEmpty(locationId)) {
                locationId = "-1";
            }
            if (ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
                if ((contacts.getLocations().getById(locationId) != null) || (locationId.equals("-1"))) {
                    if (!locationId.equalsIgnoreCase(device.contactId)) {
                        if (ConfigManager.getSoapInterfaceConfig().isAllowLocationOverride() || device.contactId.equals("-1")) {
                            device.contactId = locationId;
                            if (this.getClass().getSimpleName().equals("Success")) {
                                if ((ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) &&
                                        ((!ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() && device.groupId.equals("0")) ||
                                                (ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride()))) {
                                    DeviceGroup group = devices.getDeviceGroups().getByLocationId(locationId);
                                    if (group != null)
                                        device.groupId = group.groupId;
                                }
                            }
                            device.updateTimestamp();
                            handler.persistDevice(device);
                        }
                    }
                } else
                    throw new ServiceFault("219", "Location not found", "Function: assignAgentLocationBySerialNo() Unknown locationId: " + locationId + " Agent: " + agent.getAgent().agentId);
            }
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Resolves the agent through AgentRef, the same path every other operation here uses, and
     * hands back the wrapped Agent object.
     */
    @Override
    public Agent getAgent(String agentId) throws ServiceFault {
        checkLicense(agentId, "");

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            return agent.getAgent();
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Delegates to the overload taking an Agent. The same linked-agent list drives
     * getAgentDevices, getAgentDevicesFull, getAgentCounters, getAgentAlerts, getAgentSupplies and
     * getAgentSupplyLevels further down.
     */
    @Override
    public List<Agent> getLinkedAgents(String agentId) throws ServiceFault {
        checkLicense(agentId, "");

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            return getLinkedAgents(agent.getAgent());
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Returns the alerts currently held on the device's print part. Each alert's properties are
     * copied by BeanUtils.copyObject into a new DeviceAlert constructed with a null argument, and
     * the new objects are returned instead of the device's own list entries. A device without a
     * print part gives fault 303; a print part without alerts gives an empty list.
     */
    @Override
    public List<DeviceAlert> getAgentAlertsByDeviceId(String agentId, String deviceId) throws ServiceFault {
        checkLicense(agentId, deviceId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice != null) {
                List<DeviceAlert> result = new ArrayList<>();
                for (DeviceAlert alert : device.printDevice.alerts) {
                    DeviceAlert a = new DeviceAlert(null);
                    BeanUtils.copyObject(alert, a, true);
                    result.add(a);
                }
                return result;
            } else
                throw new ServiceFault("303", "Device: " + deviceId, "Function: getAgentAlertsByDeviceId() No Alerts available Agent: " + agent.getAgent().agentId);
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * Reads alerts from the agent's store rather than from memory, limited to records whose
     * recordTimestamp lies at or after the point daysToTimestampString computes from the day
     * count. The printDevice test only guards the call with fault 303; the query itself is keyed
     * by the device. Example: days = 7 produces a filter of the form (recordTimestamp >= 'T'),
     * with T the converted value seven days back.
     */
    @Override
    public List<DeviceAlert> getAgentAlertsByDeviceIdDays(String agentId, String deviceId, int days) throws ServiceFault {
        checkLicense(agentId, deviceId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice != null) {
                String filter = String.format("(recordTimestamp >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
                // The empty ordering string and the two zeros are passed unchanged to getAlerts;
                // the same trailing arguments recur in most store queries in this class.
                List<DeviceAlert> result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getAlerts(device, filter, "", 0, 0);
                return result;
            } else
                throw new ServiceFault("303", "Device: " + deviceId, "Function: getAgentAlertsByDeviceIdDays() No Alerts available Agent: " + agent.getAgent().agentId);
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }

    /**
     * The contract number doubles as the first license-check argument. The device variable passed
     * to getAgentByContractNo is null and is not read afterwards here, so only the returned agent
     * matters.
     */
    @Override
    public Agent getAgentByDeviceContractNo(String contractNo) throws ServiceFault {
        checkLicense(contractNo, "");

        try {
            NetworkDevice device = null;
            Agent agent = getAgentByContractNo(contractNo, device);
            return agent;
        } catch (ServiceFault e) {
            SoapErrorHandler.handleException(e);
            throw e;
        } catch (Exception e) {
            SoapErrorHandler.handleException(e);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
        }
    }



	/**
	 * Liefert je Gerät des Agents den höchsten Zählerstand bis zum angegebenen Datum zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param counterDate
	 *            Stichtag
	 * @param startCounter
	 *            wird an die Datumsumwandlung weitergereicht
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<DeviceCounter> getAgentCountersByDate(String agentId, Date counterDate, boolean startCounter)
			throws ServiceFault {
		// Builds one aggregate SQL query over all devices of the agent instead of reading memory.
		// Counter rows of type 0 up to the cutoff are grouped per device, and each counter column
		// is reduced with MAX on its own, so a column holds its own highest value up to the
		// cutoff. Example: rows with TOTAL 100 on day 1 and 150 on day 10 and a cutoff on day 5
		// give TOTAL 100. Devices without qualifying rows drop out through the inner join.
		List<DeviceCounter> deviceCounterList = null;
		Statement statement = null;
		ResultSet rSet = null;
		// toLocaleString is evaluated before the try, so a null counterDate throws
		// NullPointerException straight to the caller rather than becoming a 500 fault.
		checkLicense(agentId, counterDate.toLocaleString());
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			deviceCounterList = new ArrayList<DeviceCounter>();
			// The cutoff text comes from dateToDatestampString, which formats the date for the
			// agent's store and receives startCounter; the rest of the statement is fixed text,
			// and the GROUP BY list repeats every non-aggregated DEVICES column that the SELECT
			// names.
			final String query = "SELECT DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.NAME, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE, "
					+ "MAX(COUNTERS.COUNTERID) AS COUNTERID, "
					+ "MAX(COUNTERS.COUNTERDATE) AS COUNTERDATE, "
					+ "MAX(COUNTERS.LIFECOUNT) AS LIFECOUNT, MAX(COUNTERS.TOTAL) AS TOTAL, "
					+ "MAX(COUNTERS.TOTALCOLOR) AS TOTALCOLOR, MAX(COUNTERS.TOTALMONO) AS TOTALMONO, "
					+ "MAX(COUNTERS.PRINTERTOTAL) AS PRINTERTOTAL, MAX(COUNTERS.PRINTERCOLOR) AS PRINTERCOLOR,"
					+ " MAX(COUNTERS.PRINTERMONO) AS PRINTERMONO, "
					+ "MAX(COUNTERS.COPIERTOTAL) AS COPIERTOTAL, MAX(COUNTERS.COPIERCOLOR) AS COPIERCOLOR, "
					+ "MAX(COUNTERS.COPIERMONO) AS COPIERMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.FAXMONO) AS FAXMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.DUPLEX) AS DUPLEX, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.SCANNERCOPIER) AS SCANNERCOPIER, "
					+ "MAX(COUNTERS.SCANNERFAX) AS SCANNERFAX, MAX(COUNTERS.SCANNEROTHER) AS SCANNEROTHER, "
					+ "MAX(COUNTERS.DUPLEX) AS DUPLEX, MAX(COUNTERS.STAPPLES) AS STAPPLES, "
					+ "MAX(COUNTERS.PAGESTOTALA4) AS PAGESTOTALA4, MAX(COUNTERS.PAGESCOLORA4) AS PAGESCOLORA4, "
					+ "MAX(COUNTERS.PAGESMONOA4) AS PAGESMONOA4, MAX(COUNTERS.PAGESTOTALA3) AS PAGESTOTALA3, "
					+ "MAX(COUNTERS.PAGESCOLORA3) AS PAGESCOLORA3, MAX(COUNTERS.PAGESMONOA3) AS PAGESMONOA3, "
					+ "MAX(COUNTERS.PAGESTOTALA5) AS PAGESTOTALA5, MAX(COUNTERS.PAGESCOLORA5) AS PAGESCOLORA5, "
					+ "MAX(COUNTERS.PAGESMONOA5) AS PAGESMONOA5, MAX(COUNTERS.PAGESTOTALOTHER) AS PAGESTOTALOTHER, "
					+ "MAX(COUNTERS.PAGESCOLOROTHER) AS PAGESCOLOROTHER, MAX(COUNTERS.PAGESMONOOTHER) AS PAGESMONOOTHER "
					+ " FROM DEVICES INNER JOIN COUNTERS ON DEVICES.DEVICEID = COUNTERS.DEVICEID WHERE COUNTERS.COUNTERTYPE = 0 AND COUNTERS.COUNTERDATE"
					+ "  <= '" + dateToDatestampString(agentRef.getAgent().getAgentHandler().getStoreHandler().getStore(), counterDate, startCounter)
					+ "' GROUP BY DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.NAME, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE";
			// getStatement(false) supplies a raw JDBC statement that this method closes itself;
			// the inner finally closes the ResultSet and then the statement whether mapping
			// succeeds or throws, and a failure there still reaches the outer catch blocks.
			statement = agentRef.getAgent().getAgentHandler().getStoreHandler().getStatement(false);
			rSet = statement.executeQuery(query);
			try {
				while (rSet.next()) {
					final DeviceCounter deviceCounter = new DeviceCounter();
					// StoreMapper fills the DeviceCounter from the row's columns, then the
					// in-memory device is looked up to decide whether color-level and extended
					// counters should also be loaded from the store. A device no longer present in
					// memory still gets its row added, just without those extras.
					StoreMapper.mapFromResultSet(rSet, deviceCounter);
					final NetworkDevice device = agentRef.getAgent().getAgentHandler().getDeviceHandler().getDeviceById(deviceCounter.deviceId);
					if (device != null) {
						if (device.isFetchColorLevelCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().fillColorLevelCounter(deviceCounter);
						}
						if (device.isFetchExtendedCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().loadTCounter(deviceCounter);
						}
					}
					deviceCounterList.add(deviceCounter);
					// tCounters is built only when the mapping or loadTCounter left a TCounterRow
					// in tCounter; getVerticalValues uses the handler's TCounter names to expand
					// that row for the counter.
					TCounterRow tCounterRow = deviceCounter.tCounter;
					if (tCounterRow != null) {
						deviceCounter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(deviceCounter, tCounterRow);
					}

				}
			} finally {
				if (rSet != null) {
					rSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				rSet = null;
				statement = null;
			}
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
		// Reached only after the try completed normally; an agent without any qualifying counter
		// rows yields an empty list rather than a fault.
		return deviceCounterList;
	}

	/**
	 * Liefert den höchsten Zählerstand eines Devices bis zum angegebenen Datum zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @param counterDate
	 *            Stichtag
	 * @param startCounter
	 *            wird an die Datumsumwandlung weitergereicht
	 * @return {@link DeviceCounter}
	 * @throws ServiceFault
	 */
	@Override
	public DeviceCounter getAgentCounterByDeviceIdDate(String agentId, String deviceId, Date counterDate,
			boolean startCounter) throws ServiceFault {
		DeviceCounter deviceCounter = null;
		Statement statement = null;
		ResultSet rSet = null;
		checkLicense(agentId, deviceId, counterDate.toLocaleString());
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			deviceCounter = new DeviceCounter();
			// Same aggregate as getAgentCountersByDate, narrowed to one device id. String.valueOf
			// turns a null deviceId into the text null, which simply matches no row. An unknown
			// device, or one without rows before the cutoff, returns the empty DeviceCounter
			// created above instead of a fault, because only rSet.next() decides whether mapping
			// takes place.
			final String query = "SELECT DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.NAME, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE, "
					+ "MAX(COUNTERS.COUNTERID) AS COUNTERID, "
					+ "MAX(COUNTERS.COUNTERDATE) AS COUNTERDATE, "
					+ "MAX(COUNTERS.LIFECOUNT) AS LIFECOUNT, MAX(COUNTERS.TOTAL) AS TOTAL, "
					+ "MAX(COUNTERS.TOTALCOLOR) AS TOTALCOLOR, MAX(COUNTERS.TOTALMONO) AS TOTALMONO, "
					+ "MAX(COUNTERS.PRINTERTOTAL) AS PRINTERTOTAL, MAX(COUNTERS.PRINTERCOLOR) AS PRINTERCOLOR,"
					+ " MAX(COUNTERS.PRINTERMONO) AS PRINTERMONO, "
					+ "MAX(COUNTERS.COPIERTOTAL) AS COPIERTOTAL, MAX(COUNTERS.COPIERCOLOR) AS COPIERCOLOR, "
					+ "MAX(COUNTERS.COPIERMONO) AS COPIERMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.FAXMONO) AS FAXMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.DUPLEX) AS DUPLEX, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.SCANNERCOPIER) AS SCANNERCOPIER, "
					+ "MAX(COUNTERS.SCANNERFAX) AS SCANNERFAX, MAX(COUNTERS.SCANNEROTHER) AS SCANNEROTHER, "
					+ "MAX(COUNTERS.DUPLEX) AS DUPLEX, MAX(COUNTERS.STAPPLES) AS STAPPLES, "
					+ "MAX(COUNTERS.PAGESTOTALA4) AS PAGESTOTALA4, MAX(COUNTERS.PAGESCOLORA4) AS PAGESCOLORA4, "
					+ "MAX(COUNTERS.PAGESMONOA4) AS PAGESMONOA4, MAX(COUNTERS.PAGESTOTALA3) AS PAGESTOTALA3, "
					+ "MAX(COUNTERS.PAGESCOLORA3) AS PAGESCOLORA3, MAX(COUNTERS.PAGESMONOA3) AS PAGESMONOA3, "
					+ "MAX(COUNTERS.PAGESTOTALA5) AS PAGESTOTALA5, MAX(COUNTERS.PAGESCOLORA5) AS PAGESCOLORA5, "
					+ "MAX(COUNTERS.PAGESMONOA5) AS PAGESMONOA5, MAX(COUNTERS.PAGESTOTALOTHER) AS PAGESTOTALOTHER, "
					+ "MAX(COUNTERS.PAGESCOLOROTHER) AS PAGESCOLOROTHER, MAX(COUNTERS.PAGESMONOOTHER) AS PAGESMONOOTHER "
					+ " FROM DEVICES INNER JOIN COUNTERS ON DEVICES.DEVICEID = COUNTERS.DEVICEID WHERE COUNTERS.COUNTERTYPE = 0 AND COUNTERS.COUNTERDATE"
					+ "  <= '" + dateToDatestampString(agentRef.getAgent().getAgentHandler().getStoreHandler().getStore(), counterDate, startCounter)
					// single quotes are doubled so the id cannot leave the SQL string literal
					+ "' AND DEVICES.DEVICEID = '" + String.valueOf(deviceId).replace("'", "''")
					+ "' GROUP BY DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.NAME, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE";
			statement = agentRef.getAgent().getAgentHandler().getStoreHandler().getStatement(false);
			rSet = statement.executeQuery(query);
			try {
				// The grouping is per device, so one row is expected; only the first row is read
				// and mapped, with the same color-level and extended-counter loading as the list
				// variant.
				if (rSet.next()) {
					StoreMapper.mapFromResultSet(rSet, deviceCounter);
					final NetworkDevice device = agentRef.getAgent().getAgentHandler().getDeviceHandler().getDeviceById(deviceCounter.deviceId);
					if (device != null) {
						if (device.isFetchColorLevelCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().fillColorLevelCounter(deviceCounter);
						}
						if (device.isFetchExtendedCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().loadTCounter(deviceCounter);
						}
					}
					TCounterRow tCounterRow = deviceCounter.tCounter;
					if (tCounterRow != null) {
						deviceCounter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(deviceCounter, tCounterRow);
					}
				}
			} finally {
				if (rSet != null) {
					rSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				rSet = null;
				statement = null;
			}
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
		return deviceCounter;
	}

	/**
	 * Liefert die letzte Zählerstand eines Devices zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @return {@link PrintCounter}
	 * @throws ServiceFault
	 */
	@Override
	public PrintCounter getAgentCounterByDeviceId(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			// Takes the newest counter kept in memory by getMaxCounter; a device without counters
			// gives fault 300. A device without a print part throws NullPointerException at this
			// access, which the generic catch turns into 500.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + deviceId, "Function: getAgentCounterByDeviceId() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			// The extended counter row, when present, is expanded with the agent's TCounter names
			// before the counter is returned, so callers get tCounters filled in the same way as
			// the date-based counter queries.
			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert aus der Datenbasis des Agents ein bestimmtes Printcounter Objekt zur counterId.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param counterId
	 *            Interne Id des Printcounters
	 * @return PrintCounter
	 */
	@Override
	public PrintCounter getAgentCounterByCounterId(String agentId, int counterId) throws ServiceFault {
		checkLicense(agentId, String.valueOf(counterId));
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Reads the counter directly from the agent's store by its numeric id, passing true
			// for both flags of getPrintCounter; an unknown id gives fault 310 with the id in the
			// message.
			PrintCounter counter = store.getStore().getPrintCounter(counterId, true, true);
			if (counter == null) {
				throw new ServiceFault("310", "CounterId: " + counterId, "Function: getAgentCounterByCounterId() No Printcounter available Agent: " + agentRef.getAgent().agentId);
			}
			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert das letzte gespeicherte Druckercounter Objekt eines Gerätes zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serialNo
	 *            Seriennummer des Druckgerätes
	 * @return {@link PrintCounter}
	 * @throws ServiceFault
	 */
	@Override
	public PrintCounter getAgentCounterBySerialNo(String agentId, String serialNo)
			throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
			// Same steps as getAgentCounterByDeviceId, with the device found by serial number;
			// fault 300 carries the serial number instead of a device id.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + serialNo, "Function: getAgentCounterBySerialNo() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert das letzte gespeicherte Druckercounter Objekt eines Gerätes zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serviceId
	 *            Service Id des Druckgerätes
	 * @return {@link PrintCounter}
	 */
	@Override
	public PrintCounter getAgentCounterByServiceId(String agentId, String serviceId) throws ServiceFault {
		checkLicense(agentId, serviceId);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agentRef, serviceId);
			// Same steps again with the device found by service id; the 300 fault text names the
			// service id.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + serviceId, "Function: getAgentCounterByServiceId() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            ID des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryByDeviceId(String agentId, String deviceId, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Both bounds are inclusive and converted by dateToTimestampString with its flag
			// false; only counterType 0 rows of this device come back, ordered by counterId.
			// Example: passing the same date as start and end selects only rows whose counterDate
			// equals that converted value.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serialNo
	 *            Seriennummer des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryBySerialNo(String agentId, String serialNo, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Same inclusive date filter and counterId ordering as the deviceId variant; only the
			// device lookup differs.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serviceId
	 *            Service Id des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryByServiceId(String agentId, String serviceId, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, serviceId);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agentRef, serviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Same inclusive date filter and counterId ordering once more, with the device looked
			// up by service id.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Historie des Tonerstatus zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @param tonerId
	 *            {@link Toner} der Toner Id
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<TonerLevel> getAgentLevelHistoryByDeviceId(String agentId, String deviceId, String tonerId,
			Date startDate, Date endDate) throws ServiceFault {
		checkLicense(agentId, deviceId, tonerId);
		try {
			List<TonerLevel> list = new ArrayList<TonerLevel>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			// Two separate faults guard the lookup: 301 when the device has no print part, 401
			// when tonerId is not among its toners.
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + deviceId, "No Toners available");
			}
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + deviceId,
						"Function: getAgentLevelHistoryByDeviceId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agentRef.getAgent().agentId);
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// tonerLevelDate bounds are inclusive, and the store returns only this toner's levels,
			// ordered by tonerLevelId.
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getTonerLevels(toner, filter, "tonerLevelId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}



	@Override
	public List<TonerLevel> getAgentLevelHistoryBySerialNo(String agentId, String serialNo, String tonerId, Date startDate, Date endDate) throws ServiceFault {
		checkLicense(agentId, serialNo, tonerId);
		try {
			List<TonerLevel> levelList = new ArrayList<TonerLevel>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			// Same checks and inclusive date filter as getAgentLevelHistoryByDeviceId; the faults
			// report the resolved device's id instead of the serial number.
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + device.deviceId, "No Toners available");
			}
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + device.deviceId, "Function: getAgentLevelHistoryBySerialNo() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
			}
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			levelList = store.getTonerLevels(toner, filter, "tonerLevelId", 0, 0);
			return levelList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<TonerLevel> getAgentLevelHistoryByServiceId(String agentId, String serviceId, String tonerId, Date startDate, Date endDate) throws ServiceFault {
		checkLicense(agentId, serviceId, tonerId);
		try {
			List<TonerLevel> levelList = new ArrayList<TonerLevel>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			// Same flow with the device resolved by service id; faults 301 and 401 again carry the
			// resolved device id.
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + device.deviceId, "No Toners available");
			}
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + device.deviceId, "Function: getAgentLevelHistoryBySerialNo() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
			}
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			levelList = store.getTonerLevels(toner, filter, "tonerLevelId", 0, 0);
			return levelList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<TonerLevel> getAgentLevelHistory(String agentId, Date startDate, Date endDate) throws ServiceFault {
		// Loads every toner level of the agent inside the inclusive range, ordered by deviceId,
		// and only then checks the size. More than 50000 entries gives fault 501 asking for a
		// smaller range, so exactly 50000 still returns. toString on the dates runs in the license
		// call before the try, so a null date throws directly to the caller.
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<TonerLevel> levelList = new ArrayList<TonerLevel>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			levelList = store.getTonerLevels(filter, "deviceId", 0, 0);
			if (levelList.size() > 50000) {
				throw new ServiceFault("501", "Resultset is to big to Handle", "Please try a smaller Date Range");
			}
			return levelList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<PrintCounter> getAgentCounterHistory(String agentId, Date startDate, Date endDate) throws ServiceFault {
		// Same approach for counter readings of type 0: the whole inclusive range is loaded
		// ordered by deviceId, and more than 50000 rows gives fault 501.
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			counterList = store.getPrintCounters(filter, "deviceId", 0, 0);
			if (counterList.size() > 50000) {
				throw new ServiceFault("501", "Resultset is to big to Handle", "Please try a smaller Date Range");
			}
			return counterList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Builds one history row per device holding the latest readout counter up to the end of the
	 * given day. Managed devices are used, or all print devices when incUnmanaged is true. For
	 * each device a subquery takes the highest counterId of readout type on or before that day,
	 * and the outer select loads that row. Devices without such a counter still appear, with only
	 * their identity fields filled.
	 */
	@Override
	public CounterHistoryList getAgentCounterLevelHistory(String agentId, Date date, boolean incUnmanaged) throws ServiceFault {
		checkLicense(agentId, date.toString(), String.valueOf(incUnmanaged));
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IDeviceHandler handler = agent.getAgent().getAgentHandler().getDeviceHandler();
			CounterHistoryList resList = new CounterHistoryList();
			// The list flags start from the agent's tracking config; the loop below can only
			// switch them from false to true, never back.
			resList.incColorLevels = agent.getAgent().getAgentHandler().getConfigHandler().getTrackingConfig().isTrackColorLevelCounters();
			resList.incTCounters = agent.getAgent().getAgentHandler().getConfigHandler().getTrackingConfig().isTrackExtendedCounters();
			// The %s in sqlStart stays a placeholder for the device id and is filled per device
			// further down. In the date pattern only yyyy, MM and dd are fields, while 23:59:59 is
			// literal text, so any moment of a day becomes that calendar day followed by 23:59:59
			// and readings from the whole day qualify.
			String sqlStart = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
			sqlStart = sqlStart + String.format(" and counterDate <= '%s'", new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(date));
			sqlStart = sqlStart + ")";
			DeviceList devices = null;
			if (incUnmanaged)
				devices = handler.getPrintDevices();
			else {
				devices = handler.getManagedDevices();
			}
			for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
				NetworkDevice device = iterator.next();
				CounterHistory actCounter = null;
				// Once one device fetches color levels or extended counters, the list flag stays
				// true for every later device. Example: devices A, B, C where only B fetches
				// extended counters: A gets a CounterHistory, while B and C get TCounterHistory
				// objects and fillTCounter runs for both.
				if (resList.incColorLevels == false) {
					resList.incColorLevels = device.isFetchColorLevelCounters();
				}
				if (resList.incTCounters == false) {
					resList.incTCounters = device.isFetchExtendedCounters();
				}
				// o is typed Object so that either history class can be created; the
				// CounterHistory casts that follow fill the same identity fields for both kinds of
				// object.
				Object o;
				if (resList.incTCounters) {
					o = new TCounterHistory();
				} else {
					o = new CounterHistory();
				}
				((CounterHistory) o).group = device.getGroupName();
				((CounterHistory) o).deviceId = device.deviceId;
				((CounterHistory) o).ipAddress = device.ipAddress;
				((CounterHistory) o).name = device.name;
				((CounterHistory) o).hostName = device.hostName;
				((CounterHistory) o).manufacturer = device.manufacturer;
				((CounterHistory) o).model = device.model;
				((CounterHistory) o).location = device.location;
				((CounterHistory) o).group = device.getGroupName();
				((CounterHistory) o).serialNo = device.printDevice.serialNo;
				((CounterHistory) o).serviceId = device.printDevice.serviceId;
				((CounterHistory) o).inventoryNo = device.printDevice.inventoryNo;
				((CounterHistory) o).costCentre = device.printDevice.costCentre;
				// String.format fills the single placeholder with this device's id, and the store
				// handler runs the finished statement with false as its flag.
				String sqlAct = String.format(sqlStart, new Object[] { device.deviceId });
				ResultSet act = store.getResultSet(sqlAct, false);
				// When a row exists, StoreMapper copies its columns into the history object, after
				// which color levels and extended counters are added according to the list flags;
				// without a row the object is added with identity fields only.
				if (act.next()) {
					StoreMapper.mapFromResultSet(act, o);
					if (resList.incColorLevels) {
						store.getStore().fillColorLevelCounter((PrintCounter) o);
					}
					if (resList.incTCounters) {
						store.getStore().fillTCounter((TCounterHistory)o);
					}	
				}
				resList.add(o);
			}

			return resList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<TonerOrder> getAgentOrderHistory2(String agentId, Date startDate, Date endDate) throws ServiceFault {
		// Returns toner orders placed inside the inclusive range, ordered by deviceId, directly
		// from the store. More than 25000 orders gives fault 501, half the limit used for levels
		// and counters.
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<TonerOrder> orderList = new ArrayList<TonerOrder>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerOrderDate >= '%s') AND (tonerOrderDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			orderList = store.getTonerOrders(filter, "deviceId", 0, 0);
			if (orderList.size() > 25000) {
				throw new ServiceFault("501", "Resultset is to big to Handle", "Please try a smaller Date Range");
			}
			return orderList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the agent's customer through getCustomerSafe on its contact handler; the license
	 * check uses the agent id and an empty string.
	 */
	@Override
	public Customer getAgentCustomer(String agentId) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			return agent.getAgent().getAgentHandler().getContactHandler().getCustomerSafe();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Replaces the agent's customer record with the supplied object. A null customer gives fault
	 * 403 before the agent is resolved. contactId, contactType and logins are copied from the
	 * stored customer, so callers cannot change identity, type or logins through this call. The
	 * timestamp is updated before setCustomer, and persistCustomer then writes the customer the
	 * handler now holds.
	 */
	@Override
	public void setAgentCustomer(String agentId, Customer customer) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			if (customer == null) {
				throw new ServiceFault("403", "Incorrect Customer Object supplied", "Function: setAgentCustomer() Agent: " + agentId);
			}
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			Customer agentCustomer = agent.getAgent().getAgentHandler().getContactHandler().getCustomer();
			customer.contactId = agentCustomer.contactId;
			customer.contactType = agentCustomer.contactType;
			customer.logins = agentCustomer.logins;
			customer.updateTimestamp();
			agent.getAgent().getAgentHandler().getContactHandler().setCustomer(customer);
			agent.getAgent().getAgentHandler().getContactHandler().persistCustomer();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the device from getAgentAndDeviceByDeviceId after two adjustments: the newest
	 * counter's extended row, if any, is expanded into tCounters, and cleanDeviceMibData runs with
	 * both flags true. A device without a print part throws at the counter access and ends as 500.
	 */
	@Override
	public NetworkDevice getAgentDeviceByDeviceId(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null) {
				TCounterRow row = counter.tCounter;
				if (row != null) {
					counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);
				}
			}
			cleanDeviceMibData(device, true, true);
			return device;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Same adjustments as getAgentDeviceByDeviceId, with the device located by serial number.
	 */
	@Override
	public NetworkDevice getAgentDeviceBySerialNo(String agentId, String serialNo) throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null) {
				TCounterRow row = counter.tCounter;
				if (row != null) {
					counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);
				}
			}
			cleanDeviceMibData(device, true, true);
			return device;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Same adjustments once more, with the device located by service id.
	 */
	@Override
	public NetworkDevice getAgentDeviceByServiceId(String agentId, String serviceId) throws ServiceFault {
		checkLicense(agentId, serviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null) {
				TCounterRow row = counter.tCounter;
				if (row != null) {
					counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);
				}
			}
			cleanDeviceMibData(device, true, true);
			return device;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Deletes through the device handler with soap as the second argument. Resolving the device
	 * first means deleteDevice only ever receives a device the lookup produced.
	 */
	@Override
	public void deleteAgentDeviceByDeviceId(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			agent.getAgent().getAgentHandler().getDeviceHandler().deleteDevice(device, "soap");
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Same deletion path with the device resolved by serial number.
	 */
	@Override
	public void deleteAgentDeviceBySerialNo(String agentId, String serialNo) throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			agent.getAgent().getAgentHandler().getDeviceHandler().deleteDevice(device, "soap");
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Collects devices from every agent that getLinkedAgents returns for the resolved agent,
	 * taking the managed or unmanaged list of each. Each NetworkDevice goes through
	 * cleanDeviceMibData with both flags false and is then wrapped in a Device together with its
	 * own agent's customer field, so devices from linked agents carry their own customer.
	 */
	@Override
	public List<Device> getAgentDevices(String agentId, boolean managed) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			Agent iagent = getAgentByAgentId(agentId);
			List<Agent> agents = getLinkedAgents(iagent);
			List<Device> result = new ArrayList<Device>();
			for (Agent agent : agents) {
				IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
				DeviceList devices = null;
				if (managed)
					devices = handler.getManagedDevices();
				else
					devices = handler.getUnmanagedDevices();
				for (NetworkDevice device : devices) {
					cleanDeviceMibData(device, false, false);
					Device d = new Device(device, agent.customer);
					result.add(d);
				}
			}
			return result;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Same walk over linked agents as getAgentDevices, but the NetworkDevice objects themselves
	 * are returned without the Device wrapper or customer data.
	 */
	@Override
	public List<NetworkDevice> getAgentDevicesFull(String agentId, boolean managed) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			Agent iagent = getAgentByAgentId(agentId);
			List<Agent> agents = getLinkedAgents(iagent);
			List<NetworkDevice> result = new ArrayList<NetworkDevice>();
			for (Agent agent : agents) {
				IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
				DeviceList devices = null;
				if (managed)
					devices = handler.getManagedDevices();
				else
					devices = handler.getUnmanagedDevices();
				for (NetworkDevice device : devices) {
					cleanDeviceMibData(device, false, false);
					result.add(device);
				}
			}
			return result;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the agent's location list from its contact handler as a whole.
	 */
	@Override
	public LocationList getAgentLocations(String agentId) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			return agent.getAgent().getAgentHandler().getContactHandler().getLocations();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * No existence check is made here, so for an unknown id the caller receives whatever getById
	 * returns rather than a fault.
	 */
	@Override
	public Contact getAgentLocationByLocationId(String agentId, String locationId) throws ServiceFault {
		checkLicense(agentId, locationId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			return agent.getAgent().getAgentHandler().getContactHandler().getLocations().getById(locationId);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the agent's device group list from its device handler as a whole.
	 */
	@Override
	public GroupList getAgentDeviceGroups(String agentId) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			return agent.getAgent().getAgentHandler().getDeviceHandler().getDeviceGroups();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the contact that the resolved device reports through getContact.
	 */
	@Override
	public Contact getAgentDeviceLocation(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			return device.getContact();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	

	// SOAP agent operations: fetching orders, order runs and toner changes for an agent, and
	// marking those items as handled or unhandled in the SOAP store.

	@Override
	public TonerOrder getAgentOrderByOrderId(String agentId, String orderId) throws ServiceFault {
		// Reads a single order from the agent's store; an unknown id gives fault 200. When pack
		// orders are to be hidden, that step is applied to the order before it is logged, so the
		// log call sees the order as it will be returned.
		checkLicense(agentId, orderId);

		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrder order = handler.getTonerOrder(orderId);
			if (order == null) throw new ServiceFault(
					"200", "Order not found", "Function: getAgentOrderByOrderId() Unknown OrderId: " + orderId + " Agent: " + agent.getAgent().agentId);

			if(isHidePackorders()) hidePackorders(order);
			logFetchedOrder(order,"Agent: " + agentId + " --> ERP fetching by getAgentOrderByOrderId");
			return order;

		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<TonerOrderHistory> getAgentOrderHistory(String agentId, Date startDate, Date endDate) throws ServiceFault {
		// Builds the order history through TonerStatistics for the current SOAP user, passing
		// empty strings, zeros, false and an empty string for the remaining options and the date
		// range unchanged. The license check here uses only the agent id and an empty string,
		// unlike getAgentOrderHistory2.
		checkLicense(agentId, "");

		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerStatistics ts = new TonerStatistics(handler);
			HistoryList<TonerOrderHistory> res = ts.getTonerOrderHistory(this.getUser(), "", "", 0, 0, startDate, endDate, false, "");

			return res;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<OrderRun> getAgentOrderRuns(String agentId) throws ServiceFault {
		// Lists order runs that have no SOAP-handled entry yet. All runs are loaded, ordered by
		// orderRunDate, into a temporary list, and a run is kept only if StoreManager holds no
		// type 1 entry for this agent and run id, the type markAgentOrderRunSoapHandled writes.
		// The agent's interface lock is held for the whole read.
		checkLicense(agentId, "");
		AgentRef agent = null;
		try {
			// agent is assigned before the lock is taken, so the finally block releases the lock
			// whenever resolution succeeded; a failure inside getAgentByAgentId leaves agent null
			// and skips the release.
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			OrderRunList orderRunsTemp = new OrderRunList();
			OrderRunList orderRuns = new OrderRunList();
			handler.fillOrderRuns(orderRunsTemp, "", "orderRunDate", 0, 0);
			
			for(OrderRun o: orderRunsTemp) {
				if(!StoreManager.getInstance().isSoapHandled(agentId, 1, o.orderRunId)) {
					orderRuns.add(o);
				}
			}
			
			return orderRuns;

		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}

	@Override
	public List<OrderRun> getAgentOrderRunsDays(String agentId, int days) throws ServiceFault {
		// Unlike getAgentOrderRuns, this variant and the since variant return runs whether or not
		// they have SOAP-handled entries; only the date filter applies, here with orderRunDate at
		// or after the computed point.
		checkLicense(agentId, String.valueOf(days));
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());

			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			String filter = String.format("(orderRunDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			
			handler.fillOrderRuns(orderRuns, filter, "", 0, 0);
			
			return orderRuns;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}
	
	@Override
	public List<OrderRun> getAgentOrderRunsSince(String agentId, Date since) throws ServiceFault {
		// The filter uses > rather than >=, so a run stamped exactly at since is left out; passing
		// the last seen run date does not return that run again.
		checkLicense(agentId, String.valueOf(since));
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());

			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			String filter = String.format("(orderRunDate > '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
			
			handler.fillOrderRuns(orderRuns, filter, "", 0, 0);
			
			return orderRuns;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}

	@Override
	public List<TonerOrder> getAgentOrdersByRunId(String agentId, String orderRunId) throws ServiceFault {
		// An empty run id selects orders that belong to no run (orderRunId is NULL); otherwise the
		// orders of the named run. Both filters exclude contract types 5 and 6, and pack-order
		// hiding is applied before the fetched orders are logged.
		checkLicense(agentId, orderRunId);
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			TonerOrderList orders = null;
			if(StringUtils.isNullOrEmpty(orderRunId)) {
				orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND orderRunId is NULL", "", 0, 0);
			} else {
				// escape quotes so the id cannot break out of the filter literal
				orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND orderRunId = '" + orderRunId.replace("'", "''") + "'", "", 0, 0);
			}
			
			if(isHidePackorders()) hidePackorders(orders);
			logFetchedOrders(orders,"Agent: " + agentId + " --> ERP fetching by getAgentOrdersByRunId");
			return orders;

		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}

	@Override
	public void markAgentOrderRunSoapHandled(String agentId, String orderRunId) throws ServiceFault {
		// Records the run as handled with type 1 and the current handled timestamp, so
		// getAgentOrderRuns leaves it out from then on, and writes a line to the order log. Only
		// when the SOAP config enables forcing on mark does it also call forceOrderRunErpFlagged,
		// with a remark built from the current date and true as last argument.
		checkLicense(agentId, orderRunId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			
			//mark this orderRunId as soap fetched to filter later on getAgentOrderRuns
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			handledEntry.handledType = 1;
			handledEntry.handledId = orderRunId;
			handledEntry.updateHandledTimestamp();
			StoreManager.getInstance().persistSoapHandled(handledEntry);
			LogManager.logger.getLogOrder().info("Agent: " + agentId + " --> markSoapHandled OrderRunId: " + orderRunId);
			
			if(ConfigManager.getSoapInterfaceConfig().isForceSetHandledOnMarkRun()) {
				forceOrderRunErpFlagged(agent.getAgent(), orderRunId, "Handled by ERP: " + dateFormat.format(new Date()), true);
			}
			
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markAgentOrderRunSoapUnhandled(String agentId, String orderRunId) throws ServiceFault {
		checkLicense(agentId, orderRunId);
		
		// Deletes the type 1 entry, so the run shows up again in getAgentOrderRuns. Any ERP
		// flagging done by the forced step of markAgentOrderRunSoapHandled is left as it is. The
		// agent is resolved even though the reference is discarded, so an unknown agent id fails
		// before StoreManager is touched.
		try {
			new AgentRef(getAgentByAgentId(agentId));

			//unmark this orderRunId as soap fetched
			StoreManager.getInstance().deleteSoapHandledEntry(agentId, 1, orderRunId);
			LogManager.logger.getLogOrder().info("Agent: " + agentId + " --> markSoapUnHandled OrderRunId: " + orderRunId);
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markAgentTicketSoapHandled(String agentId, String ticketId) throws ServiceFault {
		checkLicense(agentId, ticketId);
		
		// Records the ticket as handled with type 3, the type getAgentTicketsUnhandled checks,
		// after resolving the agent only to validate its id.
		try {
			new AgentRef(getAgentByAgentId(agentId));
			
			//mark this ticketId as soap fetched
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			handledEntry.handledType = 3;
			handledEntry.handledId = ticketId;
			handledEntry.updateHandledTimestamp();
			StoreManager.getInstance().persistSoapHandled(handledEntry);
			
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markAgentTicketSoapUnhandled(String agentId, String ticketId) throws ServiceFault {
		checkLicense(agentId, ticketId);
		
		// Deletes the type 3 entry, making the ticket appear again in getAgentTicketsUnhandled.
		try {
			new AgentRef(getAgentByAgentId(agentId));
			//unmark this ticketId as soap fetched
			StoreManager.getInstance().deleteSoapHandledEntry(agentId, 3, ticketId);
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markAgentTonerChangeSoapHandled(String agentId, int supplyChangeId) throws ServiceFault {
		checkLicense(agentId, String.valueOf(supplyChangeId));
		
		// Records a toner change as handled with type 2; the int id is stored as text through
		// String.valueOf, which is how getAgentTonerChanges compares it.
		try {
			new AgentRef(getAgentByAgentId(agentId));
			
			//mark this supplyChangeId as soap fetched
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			handledEntry.handledType = 2;
			handledEntry.handledId = String.valueOf(supplyChangeId);
			handledEntry.updateHandledTimestamp();
			StoreManager.getInstance().persistSoapHandled(handledEntry);
			
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markAgentTonerChangeSoapUnhandled(String agentId, int supplyChangeId) throws ServiceFault {
		checkLicense(agentId, String.valueOf(supplyChangeId));
		
		// Deletes the type 2 entry for the change id, so getAgentTonerChanges lists that change
		// again.
		try {
			new AgentRef(getAgentByAgentId(agentId));
			//unmark this supplyChangeId as soap fetched
			StoreManager.getInstance().deleteSoapHandledEntry(agentId, 2, String.valueOf(supplyChangeId));
			
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	@Override
	public List<TonerOrder> getAgentOrders(String agentId, boolean markHandled) throws ServiceFault {
		// Returns orders whose tonerOrderPushed column is false, excluding contract types 5 and 6,
		// while holding the agent's interface lock. With markHandled true the whole fetched list
		// goes to markHandled before pack orders are hidden and before the fetch is logged.
		checkLicense(agentId, "");
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// falseString comes from the store's data store, so the literal compared with
			// tonerOrderPushed matches the way that backend writes false.
			TonerOrderList orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = " + handler.getStore().getDataStore().falseString, "", 0, 0);
			
			if(markHandled) markHandled(agent.getAgent(), orders);
			if(isHidePackorders()) hidePackorders(orders);
			logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrders");
			return orders;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}
	
	@Override
	public List<TonerChange> getAgentTonerChanges(String agentId) throws ServiceFault {
		// Loads every toner change that has a change date and keeps those without a type 2
		// SOAP-handled entry for this agent; the numeric id is compared as text, matching the way
		// markAgentTonerChangeSoapHandled stores it.
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerChangeList changesTmp = handler.getTonerChanges("tonerChangeDate is not null", "", 0, 0);
			
			TonerChangeList changes = new TonerChangeList(null);
			for(TonerChange o: changesTmp) {				
				if(!StoreManager.getInstance().isSoapHandled(agent.getAgent().agentId, 2, String.valueOf(o.tonerChangeId))) {
					changes.add(o);
				}
			}
			
			return changes;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	@Override
	public List<TonerChange> getAgentTonerChangesDays(String agentId, int days) throws ServiceFault {
		// Returns every change at or after the computed point, handled or not; no SOAP-handled
		// filtering takes place here.
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerChangeDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			TonerChangeList changes = handler.getTonerChanges(filter, "", 0, 0);
			
			return changes;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	@Override
	public List<TonerChange> getAgentTonerChangesSince(String agentId, Date since) throws ServiceFault {
		// This bound is inclusive, unlike getAgentOrdersSince and getAgentOrderRunsSince, which
		// use > for their since filters.
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerChangeDate >= '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
			TonerChangeList changes = handler.getTonerChanges(filter, "", 0, 0);
			
			return changes;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	@Override
	public List<TonerOrder> getAgentOrdersDays(String agentId, boolean markHandled, int days) throws ServiceFault {
		// Unlike the since and by-device variants, this filter has neither the contract type
		// exclusion nor the tonerOrderPushed condition, and neither the interface lock nor the
		// fetch log is used; markHandled and pack-order hiding work as in getAgentOrders.
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerOrderDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			TonerOrderList orders = handler.getTonerOrders(filter, "", 0, 0);
			
			if(markHandled) markHandled(agent.getAgent(), orders);
			
			if(isHidePackorders()) hidePackorders(orders);
			
			return orders;
		
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	@Override
	public List<TonerOrder> getAgentOrdersSince(String agentId, boolean markHandled, Date since) throws ServiceFault {
		// Excludes contract types 5 and 6 and takes only orders strictly after since; no lock is
		// taken and the fetch is not logged.
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
			TonerOrderList orders = handler.getTonerOrders(filter, "", 0, 0);
			
			if(markHandled) markHandled(agent.getAgent(), orders);
			
			if(isHidePackorders()) hidePackorders(orders);
			
			return orders;
		
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

    @Override
    public List<TonerOrder> getAgentOrdersByDeviceId(String agentId, String deviceId, boolean markHandled) throws ServiceFault {
		// The device is resolved while the lock is already held, and only its unpushed orders
		// outside contract types 5 and 6 are read; marking, hiding and logging follow in the same
		// order as getAgentOrders.
		checkLicense(agentId, deviceId);
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrderList orders = handler.getTonerOrders(device, "contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = " + handler.getStore().getDataStore().falseString, "", 0, 0);
			
			if(markHandled) markHandled(agent.getAgent(), orders);
			
			if(isHidePackorders()) hidePackorders(orders);
			
			logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrdersByDeviceId");
			return orders;
		} catch(ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch(Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		} finally {
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
    }



    @Override
    public List<TonerOrder> getAgentOrdersByDeviceIdDays(String agentId, String deviceId, boolean markHandled, int days) throws ServiceFault {
        // Same device-bound flow with a date filter instead of the pushed flag: orders at or after
        // the point computed from days, contract types 5 and 6 excluded.
        checkLicense(agentId, deviceId, String.valueOf(days));
        AgentRef agent = null;
        try {
            agent = new AgentRef(getAgentByAgentId(agentId));
            agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            TonerOrderList orders = handler.getTonerOrders(device, filter, "", 0, 0);
            if (markHandled) markHandled(agent.getAgent(), orders);
            if (isHidePackorders()) hidePackorders(orders);
            logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrdersByDeviceIdDays");
            return orders;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        } finally {
            if (agent != null) {
                agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
            }
        }
    }

    @Override
    public List<TonerOrder> getAgentOrdersByDeviceIdSince(String agentId, String deviceId, boolean markHandled, Date since) throws ServiceFault {
        // Same device-bound flow, limited to orders strictly after since.
        checkLicense(agentId, deviceId, String.valueOf(since));
        AgentRef agent = null;
        try {
            agent = new AgentRef(getAgentByAgentId(agentId));
            agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
            TonerOrderList orders = handler.getTonerOrders(device, filter, "", 0, 0);
            if (markHandled) markHandled(agent.getAgent(), orders);
            if (isHidePackorders()) hidePackorders(orders);
            logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrdersByDeviceIdSince");
            return orders;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        } finally {
            if (agent != null) {
                agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
            }
        }
    }

    @Override
    public List<Agent> getAgents() throws ServiceFault {
        // Copies the agents returned by getUserAgents into a new ArrayList. Failures inside the
        // try are turned into a 500 fault directly, without passing through SoapErrorHandler.
        checkLicense();
        try {
            List<Agent> result = new ArrayList<Agent>();
            for (Agent agent : getUserAgents()) {
                result.add(agent);
            }
            return result;
        } catch (Exception ex) {
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    /**
     * liste der Supplyparts zurückgeben ghe von Manufacturer und Model gefiltrt
     * wird falls diese leer sind ghe alle zurück
     */
    @Override
    public SupplyPartList getAgentSupplyParts(String agentId, String manufacturer, String model) throws ServiceFault {
        // If both manufacturer and model are empty, the agent's whole supply part list is
        // returned. If either has a value, getByManufacturerModel receives both exactly as passed,
        // the empty one included. Only the model takes part in the license check.
        checkLicense(agentId, model);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            if (StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(model)) {
                return agent.getAgent().getAgentHandler().getDeviceHandler().getSupplyParts();
            }
            return agent.getAgent().getAgentHandler().getDeviceHandler().getSupplyParts().getByManufacturerModel(manufacturer, model);
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Ticket> getAgentTickets(String agentId, int days) throws ServiceFault {
        // Returns all tickets whose ticketDate is at or after the computed point, handled or not.
        checkLicense(agentId, String.valueOf(days));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            String filter = String.format("(ticketDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            List<Ticket> result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTickets(filter, "", 0, 0);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Ticket> getAgentTicketsUnhandled(String agentId, int days) throws ServiceFault {
        // Same date filter as getAgentTickets, keeping only tickets without a type 3 SOAP-handled
        // entry for this agent.
        checkLicense(agentId, String.valueOf(days));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            String filter = String.format("(ticketDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            List<Ticket> result = new ArrayList<Ticket>();
            List<Ticket> resultTemp = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTickets(filter, "", 0, 0);
            for (Ticket t : resultTemp) {
                if (!StoreManager.getInstance().isSoapHandled(agentId, 3 /*ticket*/, t.ticketId)) result.add(t);
            }
            return result;

        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public Ticket getAgentTicket(String agentId, String ticketId) throws ServiceFault {
        // Returns what getTicket yields for the id; no null test is made, so an unknown id does
        // not raise a fault here.
        checkLicense(agentId, ticketId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            Ticket result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTicket(ticketId);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersByDeviceId(String agentId, String deviceId) throws ServiceFault {
        // Builds the result from copies: each toner's properties are copied by BeanUtils into a
        // new Toner built with a null first argument and the agent id, and only the newest level
        // from getMaxLevel is added to the copy's tonerLevels. A device without a print part gives
        // fault 301.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + deviceId, "Function: getAgentTonersByDeviceId() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            for (Toner toner : device.printDevice.toners) {
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public Toner getAgentTonerByTonerId(String agentId, String deviceId, String tonerId) throws ServiceFault {
        // Single-toner version of the copy above: 301 without a print part, 401 for an unknown
        // toner id, otherwise a copy carrying at most the newest level.
        checkLicense(agentId, deviceId, tonerId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + deviceId, "No Toners available");
            Toner toner = device.printDevice.toners.getById(tonerId);
            if (toner == null) {
                throw new ServiceFault("401", "Device: " + deviceId, "Function: getAgentTonerByTonerId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
            }
            Toner t = new Toner(null, agent.getAgent().agentId);
            BeanUtils.copyObject(toner, t, true);
            TonerLevel level = toner.tonerLevels.getMaxLevel();
            if (level != null) t.tonerLevels.add(level);

            return t;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersBySerialNo(String agentId, String serialNo) throws ServiceFault {
        // Same copying as getAgentTonersByDeviceId, with the device located by serial number.
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + serialNo, "Function: getAgentTonersBySerialNo() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            for (Toner toner : device.printDevice.toners) {
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersByServiceId(String agentId, String serviceId) throws ServiceFault {
        // Same copying with the device located by service id.
        checkLicense(agentId, serviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + serviceId, "Function: getAgentTonersByServiceId() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            for (Toner toner : device.printDevice.toners) {
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentToners(String agentId) throws ServiceFault {
        // Reads all toners of the agent straight from the store with an empty filter, ordered by
        // deviceId, instead of walking in-memory devices.
        checkLicense(agentId, "");
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            List<Toner> result = new ArrayList<Toner>();
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            result = store.getToners("", "deviceId", 0, 0);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }


    @Override
    public TonerLevel getAgentTonerLevelByTonerId(String agentId, String deviceId, String tonerId) throws ServiceFault {
        // Returns the newest level of one toner from memory. Fault 302 covers both a missing print
        // part and a toner without levels, while 401 reports an unknown toner id.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice == null) throw new ServiceFault("302", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() No Tonerlevels available Agent: " + agent.getAgent().agentId);
            Toner t = device.printDevice.toners.getById(tonerId);
            if (t == null) {
                throw new ServiceFault("401", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
            }
            TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
            if (tonerLevel == null)
                throw new ServiceFault("302", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() No Tonerlevels available Agent: " + agent.getAgent().agentId);

            return tonerLevel;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public TonerLevel getAgentTonerLevelByLevelId(String agentId, int tonerLevelId) throws ServiceFault {
        // Reads the level directly from the store by numeric id; an unknown id gives fault 312.
        checkLicense(agentId, String.valueOf(tonerLevelId));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            TonerLevel tonerLevel = handler.getStore().getTonerLevel(tonerLevelId);
            if (tonerLevel == null) throw new ServiceFault("312", "TonerLevelId: " + tonerLevelId, "Function: getAgentTonerLevelByLevelId() No Tonerlevels available Agent: " + agent.getAgent().agentId);
            return tonerLevel;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentAdministrationInfoByDeviceId(String agentId, String deviceId, String administrationInfo) throws ServiceFault {
        // A dash maps to an empty string, and isEqualText decides whether anything changed; only a
        // real change updates the timestamp and persists. A null administrationInfo throws at
        // equals and ends as a 500 fault.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            if (administrationInfo.equals("-")) administrationInfo = "";
            if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
                device.administrationInfo = administrationInfo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }
    @Override
    public void setAgentAdministrationInfoBySerialNo(String agentId, String serialNo, String administrationInfo) throws ServiceFault {
        // Same dash handling and change test as the deviceId variant, with the device located by
        // serial number.
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            if (administrationInfo.equals("-")) administrationInfo = "";
            if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
                device.administrationInfo = administrationInfo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentContractDataByDeviceId(String agentId, String deviceId, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
        // A write happens when either the contract number text or the numeric contract type
        // differs, and both fields are then overwritten together. contractNo gets no dash
        // translation, so a dash is stored literally. A null contractType throws at getValue and
        // ends as 500.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
                device.contractType = contractType.getValue();
                device.contractNo = contractNo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }
    @Override
    public void setAgentContractDataBySerialNo(String agentId, String serialNo, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
        // Same comparison and combined overwrite as setAgentContractDataByDeviceId, with the
        // device located by serial number.
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
                device.contractType = contractType.getValue();
                device.contractNo = contractNo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentCustomerInfoByDeviceId(String agentId, String deviceId, String customerInfo) throws ServiceFault {
        // Same dash handling and change test, applied to the device's customerInfo text.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            if (customerInfo.equals("-")) customerInfo = "";
            if (!StringUtils.isEqualText(device.customerInfo, customerInfo)) {
                device.customerInfo = customerInfo;
                device.updateTimestamp();

                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }


  /*
   * Check agent and serial, check note changed, if so set new text and update device
   */
  @Override
  public void setAgentCustomerInfoBySerialNo(String agentId, String serialNo, String customerInfo)
      throws ServiceFault {
    // Uses early returns where the deviceId variant nests its if; the dash handling, the
    // isEqualText test and the single persist behave the same.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (customerInfo.equals("-")) {
        customerInfo = "";
      }
      if (StringUtils.isEqualText(device.customerInfo, customerInfo)) {
        return;
      }
      device.customerInfo = customerInfo;
      device.updateTimestamp();

      dbConnector.persistDevice(device);

    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, check references changed, if so set new text and update device
   */
  @Override
  public void setAgentReferencesByDeviceId(String agentId, String deviceId, String reference1,
      String reference2, String reference3) throws ServiceFault {
    // The three references are compared independently and the device is written at most once. A
    // reference still null on the device is always overwritten and counts as a change, even when
    // the new value is empty. Example: stored A, null, C with input A, -, C sets reference2 to
    // empty and persists once. A null argument throws at equals and ends as 500.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (reference1.equals("-")) {
        reference1 = "";
      }
      if (reference2.equals("-")) {
        reference2 = "";
      }
      if (reference3.equals("-")) {
        reference3 = "";
      }

      boolean update = false;
      
      if (device.reference1 == null) {
        device.reference1 = reference1;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference1, reference1)) {
          device.reference1 = reference1;
          update = true;
        }
      if (device.reference2 == null) {
        device.reference2 = reference2;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference2, reference2)) {
          device.reference2 = reference2;
          update = true;
        }
      if (device.reference3 == null) {
        device.reference3 = reference3;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference3, reference3)) {
          device.reference3 = reference3;
          update = true;
        }
      if (!update) {
        return;
      }
      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, check references changed, if so set new text and update device
   */
  @Override
  public void setAgentReferencesBySerialNo(String agentId, String serialNo, String reference1,
      String reference2, String reference3) throws ServiceFault {
    // Same per-reference rules as the deviceId variant; the update flag is declared before the
    // dash translation here, which does not change the outcome.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;
      if (reference1.equals("-")) {
        reference1 = "";
      }
      if (reference2.equals("-")) {
        reference2 = "";
      }
      if (reference3.equals("-")) {
        reference3 = "";
      }
      
      if (device.reference1 == null) {
        device.reference1 = reference1;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference1, reference1)) {
          device.reference1 = reference1;
          update = true;
        }
      if (device.reference2 == null) {
        device.reference2 = reference2;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference2, reference2)) {
          device.reference2 = reference2;
          update = true;
        }
      if (device.reference3 == null) {
        device.reference3 = reference3;
        update = true;
      } else if (!StringUtils.isEqualText(device.reference3, reference3)) {
          device.reference3 = reference3;
          update = true;
        }
      if (!update) {
        return;
      }
      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, set enableNotification Flags and persist device
   */
  @Override
  public void setAgentDeviceNotificationsByDeviceId(String agentId, String deviceId,
      DeviceNotifications notifications) throws ServiceFault {
    // Every notification field is overwritten from the transport object without a comparison, so
    // each call updates the timestamp and persists. getValue is called on all ten fields of
    // notifications, so each must be set; a missing one throws and ends as 500. The transport's
    // doSuppliesOrderedNotification feeds the device's doSuppliesOrderNotification.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      device.doCounterClearing = notifications.doCounterClearing.getValue();
      device.doCounterNotification = notifications.doCounterNotification.getValue();
      device.doContingentWarning = notifications.doContingentWarning.getValue();
      device.doContingentNotification = notifications.doContingentNotification.getValue();
      device.doContingentClearingNotification =
          notifications.doContingentClearingNotification.getValue();
      device.doSuppliesOrderNotification = notifications.doSuppliesOrderedNotification.getValue();
      device.doSuppliesNotification = notifications.doSuppliesNotification.getValue();
      device.doSuppliesChangeNotification = notifications.doSuppliesChangeNotification.getValue();
      device.doSuppliesOrdering = notifications.doSuppliesOrdering.getValue();
      device.doTicketNotification = notifications.doTicketNotification.getValue();

      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device: set chosen device DeviceNotificationFlags, persist device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentDeviceNotificationsBySerialNo(java.lang.String, java.lang.String, components.server.backend.soap.objects.DeviceNotifications)
   */
  @Override
  public void setAgentDeviceNotificationsBySerialNo(String agentId, String serialNo,
      DeviceNotifications notifications) throws ServiceFault {
    // Same ten unconditional assignments and single persist as the deviceId variant, with the
    // device located by serial number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      device.doCounterClearing = notifications.doCounterClearing.getValue();
      device.doCounterNotification = notifications.doCounterNotification.getValue();
      device.doContingentWarning = notifications.doContingentWarning.getValue();
      device.doContingentNotification = notifications.doContingentNotification.getValue();
      device.doContingentClearingNotification =
          notifications.doContingentClearingNotification.getValue();
      device.doSuppliesOrderNotification = notifications.doSuppliesOrderedNotification.getValue();
      device.doSuppliesNotification = notifications.doSuppliesNotification.getValue();
      device.doSuppliesChangeNotification = notifications.doSuppliesChangeNotification.getValue();
      device.doSuppliesOrdering = notifications.doSuppliesOrdering.getValue();
      device.doTicketNotification = notifications.doTicketNotification.getValue();

      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, return all DeviceNotificationFlags of chosen device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#getAgentDeviceNotificationsByDeviceId(java.lang.String, java.lang.String)
   */
  @Override
  public DeviceNotifications getAgentDeviceNotificationsByDeviceId(String agentId, String deviceId)
      throws ServiceFault {
    // FetchTypes.get maps each stored numeric value back to its enum, field for field as the
    // setter writes them, including doSuppliesOrderNotification going to
    // doSuppliesOrderedNotification. Reading changes nothing, so no timestamp or persist is
    // involved.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);

      DeviceNotifications notifications = new DeviceNotifications();

      notifications.doCounterClearing = FetchTypes.get(device.doCounterClearing);
      notifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);

      notifications.doContingentWarning = FetchTypes.get(device.doContingentWarning);
      notifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
      notifications.doContingentClearingNotification =
          FetchTypes.get(device.doContingentClearingNotification);
      notifications.doSuppliesOrderedNotification =
          FetchTypes.get(device.doSuppliesOrderNotification);
      notifications.doSuppliesNotification = FetchTypes.get(device.doSuppliesNotification);
      notifications.doSuppliesChangeNotification = FetchTypes.get(device.doSuppliesChangeNotification);

      notifications.doSuppliesOrdering = FetchTypes.get(device.doSuppliesOrdering);

      notifications.doTicketNotification = FetchTypes.get(device.doTicketNotification);

      return notifications;

    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, return all DeviceNotificationFlags of chosen device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#getAgentDeviceNotificationsBySerialNo(java.lang.String, java.lang.String)
   */
  @Override
  public DeviceNotifications getAgentDeviceNotificationsBySerialNo(String agentId, String serialNo)
      throws ServiceFault {
    // Same mapping as getAgentDeviceNotificationsByDeviceId, for the device located by serial
    // number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);

      DeviceNotifications notifications = new DeviceNotifications();

      notifications.doCounterClearing = FetchTypes.get(device.doCounterClearing);
      notifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);

      notifications.doContingentWarning = FetchTypes.get(device.doContingentWarning);
      notifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
      notifications.doContingentClearingNotification =
          FetchTypes.get(device.doContingentClearingNotification);
      notifications.doSuppliesOrderedNotification =
          FetchTypes.get(device.doSuppliesOrderNotification);
      notifications.doSuppliesNotification = FetchTypes.get(device.doSuppliesNotification);
      notifications.doSuppliesChangeNotification = FetchTypes.get(device.doSuppliesChangeNotification);

      notifications.doSuppliesOrdering = FetchTypes.get(device.doSuppliesOrdering);

      notifications.doTicketNotification = FetchTypes.get(device.doTicketNotification);

      return notifications;

    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }
  
  /*
   * Check agent and device ID, check location changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentLocationByDeviceId(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentLocationByDeviceId(String agentId, String deviceId, String location) throws ServiceFault {
    // Sets the free-text location field, separate from the location contact set by
    // assignAgentLocationByDeviceId. The device-place assign switch must be on; a dash clears; an
    // equal value returns early; and the value is written only when override is allowed or the
    // current location is empty. The device is resolved before the switch is read, so an unknown
    // device still faults when assignment is disabled.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      
      if (location.equals("-")) {
        location = "";
      }

      if (StringUtils.isEqualText(device.location, location)) {
        return;
      }

      // check if given location can override existings
      if ((ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          || (StringUtils.isNullOrEmpty(device.location))) {
        device.location = location;
        device.updateTimestamp();
        dbConnector.persistDevice(device);
      }

    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, check location changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentLocationBySerialNo(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentLocationBySerialNo(String agentId, String serialNo, String location) throws ServiceFault {
    // Same order of checks as setAgentLocationByDeviceId, with the device located by serial
    // number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
      
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      
      if (location.equals("-")) {
        location = "";
      }

      if (StringUtils.isEqualText(device.location, location)) {
        return;
      }

      // check if given location can override existings
      if ((ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          || (StringUtils.isNullOrEmpty(device.location))) {
        device.location = location;
        device.updateTimestamp();
        dbConnector.persistDevice(device);
      }

    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device ID, check inventoryNo changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentInventoryNoByDeviceId(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentInventoryNoByDeviceId(String agentId, String deviceId, String inventoryNo)
      throws ServiceFault {
    // inventoryNo lives on printDevice, so a device without a print part throws at the comparison
    // and ends as 500; the cost-centre and operator setters test for that case and answer 403
    // instead.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (inventoryNo.equals("-")) {
        inventoryNo = "";
      }
      if (StringUtils.isEqualText(device.printDevice.inventoryNo, inventoryNo)) {
        return;
      }

      device.printDevice.inventoryNo = inventoryNo;
      device.updateTimestamp();

      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, check inventoryNo changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentInventoryNoBySerialNo(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentInventoryNoBySerialNo(String agentId, String serialNo, String inventoryNo)
      throws ServiceFault {
    // Same dash handling and change test on printDevice.inventoryNo, with the device located by
    // serial number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (inventoryNo.equals("-")) {
        inventoryNo = "";
      }
      if (StringUtils.isEqualText(device.printDevice.inventoryNo, inventoryNo)) {
        return;
      }

      device.printDevice.inventoryNo = inventoryNo;
      device.updateTimestamp();

      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, check building,floor,room changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentBuildingFloorRoomByDeviceId(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentBuildingFloorRoomByDeviceId(String agentId, String deviceId,
      String building, String floor, String room) throws ServiceFault {
    // The override guard looks only at building: with override disabled, a device that already has
    // a building is left untouched even if floor or room are empty. After the three fields are
    // merged, updateLocationFromBFR can report its own change, and any change leads to one
    // timestamp update and persist. Example: override off, empty building, input B1, -, 2 gives
    // building B1, empty floor, room 2.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;

      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          && (!StringUtils.isNullOrEmpty(device.building))) {
        return;
      }

      if (building.equals("-")) {
        building = "";
      }
      if (floor.equals("-")) {
        floor = "";
      }
      if (room.equals("-")) {
        room = "";
      }

      if (!StringUtils.isEqualText(device.building, building)) {
        device.building = building;
        update = true;
      }
      if (!StringUtils.isEqualText(device.floor, floor)) {
        device.floor = floor;
        update = true;
      }
      if (!StringUtils.isEqualText(device.room, room)) {
        device.room = room;
        update = true;
      }

      if (device.updateLocationFromBFR()) {
        update = true;
      }

      if (!update) {
        return;
      }

      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, check building, floor, room changed, if so set new text and update
   * device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentBuildingFloorRoomBySerialNo(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentBuildingFloorRoomBySerialNo(String agentId, String serialNo, String building,
      String floor, String room) throws ServiceFault {
    // Same guards and merge as the deviceId variant, with the device located by serial number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;

      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          && (!StringUtils.isNullOrEmpty(device.building))) {
        return;
      }

      if (building.equals("-")) {
        building = "";
      }
      if (floor.equals("-")) {
        floor = "";
      }
      if (room.equals("-")) {
        room = "";
      }

      if (!StringUtils.isEqualText(device.building, building)) {
        device.building = building;
        update = true;
      }
      if (!StringUtils.isEqualText(device.floor, floor)) {
        device.floor = floor;
        update = true;
      }
      if (!StringUtils.isEqualText(device.room, room)) {
        device.room = room;
        update = true;
      }

      if (device.updateLocationFromBFR()) {
        update = true;
      }

      if (!update) {
        return;
      }

      device.updateTimestamp();
      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, check costCenter changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentCostCentreByDeviceId(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentCostCentreByDeviceId(String agentId, String deviceId, String costCenter)
      throws ServiceFault {
    // costCentre is stored on printDevice, so a device without one is refused with fault 403
    // before the dash handling and the change test run.
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (device.printDevice == null) {
        throw new ServiceFault("403", "Device not full scanned",
            "Function: setAgentCostCentreByDeviceId() Unable to set costCentre for DeviceId: "
                + deviceId + " Agent: " + agent.getAgent().agentId);
      }

      if (costCenter.equals("-")) {
        costCenter = "";
      }
      if (StringUtils.isEqualText(device.printDevice.costCentre, costCenter)) {
        return;
      }
      
      device.printDevice.costCentre = costCenter;
      device.updateTimestamp();

      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and serial no, check costCenter changed, if so set new text and update device
   */
  /* (non-Javadoc)
   * @see components.server.backend.soap.IAgentFunctions#setAgentCostCentreBySerialNo(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setAgentCostCentreBySerialNo(String agentId, String serialNo, String costCenter)
      throws ServiceFault {
    // Same 403 guard, dash handling and change test, with the device located by serial number.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      if (device.printDevice == null) {
        throw new ServiceFault("403", "Device not full scanned",
            "Function: setAgentCostCentreBySerialNo() Unable to set costCentre for SerialNo: "
                + serialNo + " Agent: " + agent.getAgent().agentId);
      }

      if (costCenter.equals("-")) {
        costCenter = "";
      }
      if (StringUtils.isEqualText(device.printDevice.costCentre, costCenter)) {
        return;
      }

      device.printDevice.costCentre = costCenter;
      device.updateTimestamp();

      dbConnector.persistDevice(device);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

	/**
	 * SOAP operations for agents, among them the ones that set and read agent-side
	 * device and ticket data, such as operator, contact, sales info, service
	 * details, managed state and sync configuration.
	 */


	// setAgentOperatorByDeviceId
	/**
	 * Set operator String to the device with the id deviceId at the agent with
	 * the id agentId. Set "-" to remove an existing operator entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with id deviceId.
	 * @param deviceId
	 *            Id of the device to add an operator entry.
	 * @param operator
	 *            Operator id String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentOperatorByDeviceId(String agentId, String deviceId,
			String operator) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// Follows the cost-centre pattern: a missing print part gives 403, then the dash handling
		// and isEqualText decide whether the operator on printDevice changes and is persisted.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check full
			if (device.printDevice == null) {
				throw new ServiceFault(
						"403",
						"Device not full scanned",
						"Function: setAgentOperatorByDeviceId() Unable to set costCentre for DeviceId: "
								+ deviceId + " Agent: "
								+ agent.getAgent().agentId);
			}
			// check -
			if (operator.equals("-")) {
				operator = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.operator, operator)) {
				device.printDevice.operator = operator;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentOperatorBySerialNo
	/**
	 * Set operator String to the device with the serialNo at the agent with the
	 * id agentId. Set "-" to remove an existing operator entry. Throws a
	 * ServiceFault if the device is not ok scanned. Requires customer functions
	 * license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param operator
	 *            Operator id String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentOperatorBySerialNo(String agentId, String serialNo,
			String operator) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same guard and change test as setAgentOperatorByDeviceId, with the device located by
		// serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check fullscanned
			if (device.printDevice == null) {
				throw new ServiceFault(
						"403",
						"Device not full scanned",
						"Function: setAgentOperatorBySerialNo() Unable to set costCentre for SerialNo: "
								+ serialNo + " Agent: "
								+ agent.getAgent().agentId);
			}
			// check -
			if (operator.equals("-")) {
				operator = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.operator, operator)) {
				device.printDevice.operator = operator;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentContactByDeviceId
	/**
	 * Set contact String to the device with the id deviceId at the agent with
	 * the id agentId. Set "-" to remove an existing contact entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set a contact String.
	 * @param contact
	 *            Contact String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentContactByDeviceId(String agentId, String deviceId,
			String contact) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// device.contact is a free-text field on the device itself, separate from the contactId
		// written by assignAgentLocationByDeviceId, so no print part is needed.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (contact.equals("-")) {
				contact = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.contact, contact)) {
				device.contact = contact;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentContactBySerialNo
	/**
	 * Set contact String to the device with the serialNo at the agent with the
	 * id agentId. Set "-" to remove an existing contact entry. Requires customer
	 * functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param contact
	 *            Contact String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentContactBySerialNo(String agentId, String serialNo,
			String contact) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same dash handling and change test on device.contact, with the device located by serial
		// number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (contact.equals("-")) {
				contact = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.contact, contact)) {
				device.contact = contact;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSalesInfoByDeviceId
	/**
	 * Set sales info String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing sales-info entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the sales info String.
	 * @param salesInfo
	 *            Sales info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentSalesInfoByDeviceId(String agentId, String deviceId,
			String salesInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// salesInfo sits on the device itself, so this setter has no print-part guard; equal text
		// leaves the store untouched.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (salesInfo.equals("-")) {
				salesInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSalesInfoBySerialNo
	/**
	 * Set sales info String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing sales-info entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param salesInfo
	 *            Sales Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentSalesInfoBySerialNo(String agentId, String serialNo,
			String salesInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same handling of salesInfo, with the device located by serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (salesInfo.equals("-")) {
				salesInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceIdByDeviceId
	/**
	 * Set service id String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing service-id entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set a service-Id String.
	 * @param serviceId
	 *            Service-Id String. "-" is used to remove service-id entries.
	 */
	@Override
	public void setAgentServiceIdByDeviceId(String agentId, String deviceId,
			String serviceId) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// serviceId sits on printDevice, but unlike the operator and cost-centre setters there is
		// no 403 test, so a device without a print part throws at the comparison and ends as 500.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceId.equals("-")) {
				serviceId = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceIdBySerialNo
	/**
	 * Set service id String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing service-id entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param serviceId
	 *            Service-Id String. "-" is used to remove service entries.
	 */
	@Override
	public void setAgentServiceIdBySerialNo(String agentId, String serialNo,
			String serviceId) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same handling of printDevice.serviceId, with the device located by serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceId.equals("-")) {
				serviceId = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceInfoByDeviceId
	/**
	 * Set service info String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing service info entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the service info String.
	 * @param serviceInfo
	 *            Service Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServiceInfoByDeviceId(String agentId, String deviceId,
			String serviceInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// device.serviceInfo is the same field that setAgentServiceWidgetDataByDeviceId fills from
		// its localized long status message, so either call replaces what the other stored.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceInfo.equals("-")) {
				serviceInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentTicketStatus
	/**
	 * Set service status and open/close status to a ticket. Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the ticket.
	 * @param ticketId
	 *            Id of the ticket which status should be set.
	 * @param serviceStatus
	 *            Service Status which should be set.
	 * @param ticketClosed
	 *            true to close the ticket, false to open it.
	 */
	@Override
	public void setAgentTicketStatus(String agentId, String ticketId,
			String serviceStatus, Boolean ticketClosed) throws ServiceFault {
		// check licence
		checkLicense(agentId, ticketId);
		// Closing stamps ticketClosedDate with the current time, while reopening clears the flag
		// and the date, so a reopened ticket keeps no closing date. serviceStatus is overwritten
		// every time, null included, and the ticket is always persisted with false as the second
		// argument. A null ticketClosed throws on unboxing and ends as 500.
		try {
			// get ticket
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			Ticket ticket = this.getAgentAndTicketByTicketId(agent, ticketId);
			// get updatable store-handler
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// update ticket
			if (ticketClosed) {
				ticket.ticketClosed = true;
				ticket.ticketClosedDate = new Timestamp((new Date()).getTime());
			} else {
				ticket.ticketClosed=false;
				ticket.ticketClosedDate = null;
			}
			ticket.ticketServiceStatus = serviceStatus;
			ticket.updateTimestamp();
			// persist
			storeHandler.persistTicket(ticket, false);

		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceInfoBySerialNo
	/**
	 * Set service info String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing service info entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param serviceInfo
	 *            Service Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServiceInfoBySerialNo(String agentId, String serialNo,
			String serviceInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same dash handling and change test on device.serviceInfo, with the device located by
		// serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceInfo.equals("-")) {
				serviceInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServicePartnerByDeviceId
	/**
	 * Set service partner String to the device with the id deviceId at the
	 * agent with the id agentId. Set "-" to remove an existing service partner
	 * entry. Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the service partner String.
	 * @param servicePartner
	 *            Service partner String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServicePartnerByDeviceId(String agentId,
			String deviceId, String servicePartner) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// servicePartner sits on the device itself; a dash clears it and equal text causes no
		// write.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (servicePartner.equals("-")) {
				servicePartner = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServicePartnerBySerialNo
	/**
	 * Set service partner String to the device with the serialNo at the agent
	 * with the id agentId. Set "-" to remove an existing service partner entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param servicePartner
	 *            Service Partner String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServicePartnerBySerialNo(String agentId,
			String serialNo, String servicePartner) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		// Same handling of servicePartner, with the device located by serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (servicePartner.equals("-")) {
				servicePartner = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSupplyPart
	/**
	 * Modify an existing supply part identified by its partId. Throws a
	 * ServiceFault if no such supply part exists. Requires customer functions
	 * license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which as a device with an supply part.
	 * @param supplyPart
	 *            An incomplete instance of a supply part that should be
	 *            modified. The argument partId is required. The other
	 *            arguments define values for the supply part object to be
	 *            persisted.
	 * @return The modified supply part.
	 */
	@Override
	public SupplyPart setAgentSupplyPart(String agentId, SupplyPart supplyPart)
			throws ServiceFault {
		// check licence
		checkLicense(agentId, "");
		// Looks the part up by partId in the agent's supply part list and changes that object
		// before persisting it. Coverage and reach are taken only when positive, so 0 or a
		// negative value keeps the stored number; the other six fields are always copied, null
		// included. Example: input coverage 0, reach 5000 keeps the old coverage and sets reach to
		// 5000. An unknown partId gives fault 210.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			SupplyPart part = agent.getAgent().getAgentHandler()
					.getDeviceHandler().getSupplyParts()
					.getById(supplyPart.partId);
			if (part == null) {
				throw new ServiceFault(
						"210",
						"SupplyPart not found",
						"Function: setAgentSupplyPart() Unknown SupplyPart: "
								+ supplyPart.partId + " "
								+ supplyPart.supplyPartDescription + " Agent: "
								+ agent.getAgent().agentId);
			}
			if (supplyPart.supplyPagesCoverage > 0) {
				part.supplyPagesCoverage = supplyPart.supplyPagesCoverage;
			}
			if (supplyPart.supplyPagesReach > 0) {
				part.supplyPagesReach = supplyPart.supplyPagesReach;
			}
			part.supplyPartNo = supplyPart.supplyPartNo;
			part.supplyPartDescription = supplyPart.supplyPartDescription;
			part.querySupply = supplyPart.querySupply;
			part.orderSupply = supplyPart.orderSupply;
			part.allowInterpolate = supplyPart.allowInterpolate;
			part.forceInterpolate = supplyPart.forceInterpolate;
			agent.getAgent().getAgentHandler().getStoreHandler(1L)
					.persistSupplyPart(part);
			return part;
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSyncServerConfig
	/**
	 * Send syncServer configuration parameters to an agent.
	 * 
	 * @param agentId
	 *            Id of the agent that should receive the parameters.
	 * @param syncConfig
	 *            A syncConfig object with parameters to change.
	 */
	@Override
	public void setAgentSyncServerConfig(String agentId, SyncConfig syncConfig)
			throws ServiceFault {
		// No license check precedes this operation. toSyncConfig writes the transport object's
		// values into the agent's current core sync config, which is then saved to the agent's
		// config path with the flags true and false.
		try {
			// try to resolve
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			// get config file
			components.core.configuration.SyncConfig config = agent.getAgent()
					.getAgentHandler().getConfigHandler().getSyncConfig();
			// change and save
			syncConfig.toSyncConfig(config);
			config.save(agent.getAgent().getAgentHandler().getConfigHandler()
					.getConfigPath(), true, false);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// getAgentSyncServerConfig
	/**
	 * Receive syncServer configuration settings of an agent.
	 * 
	 * @param agentId
	 *            Id of the agent from which the data should be taken.
	 * @return A transport object.
	 */
	@Override
	public SyncConfig getAgentSyncServerConfig(String agentId)
			throws ServiceFault {
		// Wraps the agent's current core sync config in a new transport SyncConfig; like the
		// setter, it runs without a license check.
		try {
			// try to resolve
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			// get config file
			components.core.configuration.SyncConfig config = agent.getAgent()
					.getAgentHandler().getConfigHandler().getSyncConfig();
			return new SyncConfig(config);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentDeviceManagedByDeviceId
	/**
	 * Set a device managed or unmanaged. The device is moved between the
	 * managed and unmanaged device lists of the agent and its license is
	 * applied or removed. Does nothing unless the SOAP interface configuration
	 * allows setting the managed status. <br>
	 * <br>
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which has the device.
	 * @param deviceId
	 *            the id of the device to be set managed / unmanaged.
	 * @param managed
	 *            true if the device should be managed, false otherwise.
	 */
	@Override
	public void setAgentDeviceManagedByDeviceId(String agentId,
			String deviceId, Boolean managed) throws ServiceFault {
		// check licence
		checkLicenseWarnLog(agentId, deviceId, managed.toString());
		// checkLicenseWarnLog is used here instead of checkLicense, and managed.toString runs
		// before the try, so a null managed throws directly to the caller. The device is resolved
		// before the config switch is read, so an unknown device still faults when setting managed
		// status is disabled.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check config
			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged()) {
				return;
			}
			// check if value is unchanged
			if (managed.booleanValue() == device.managed) {
				// return if there is nothing to be done
				return;
			}
			// update in memory data structures (license pool, device handler)
			// B1. unmanage device if it is managed
			if (device.managed == true) {
				// The flag changes first, then the device is removed by id from the managed list
				// and added to the unmanaged one, isReachable is reset, and the license handler
				// releases its license; the store write comes last.
				device.managed = managed;
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.add(device);
				device.isReachable = false;
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).removeLicense(device);
			} else {
				// B2. manage device
				device.managed = managed;
				// Managing reverses the list move and applies a license once the device sits in
				// the managed list; isReachable is not touched in this direction.
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().add(device);
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).applyLicense(device);
			}
			// update timestamp
			device.updateTimestamp();
			// persist
			storeHandler.persistDevice(device);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentDeviceManagedBySerialNo
	/**
	 * Set a device managed or unmanaged. The device is moved between the
	 * managed and unmanaged device lists of the agent and its license is
	 * applied or removed. Does nothing unless the SOAP interface configuration
	 * allows setting the managed status. <br>
	 * <br>
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which has the device.
	 * @param serialNo
	 *            Serial Number of the device to be set managed / unmanaged.
	 * @param managed
	 *            true if the device should be managed, false otherwise.
	 */
	@Override
	public void setAgentDeviceManagedBySerialNo(String agentId,
			String serialNo, Boolean managed) throws ServiceFault {
		// check licence
		checkLicenseWarnLog(agentId, serialNo, managed.toString());
		// Same switch, unchanged-value test, list move and license handling as
		// setAgentDeviceManagedByDeviceId, with the device located by serial number.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check config
			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged()) {
				return;
			}
			// check if value is unchanged
			if (managed.booleanValue() == device.managed) {
				// return if there is nothing to be done
				return;
			}
			// update in memory data structures (license pool, device handler)
			// B1. unmanage device if it is managed
			if (device.managed == true) {
				device.managed = managed;
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.add(device);
				device.isReachable = false;
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).removeLicense(device);
			} else {
				// B2. manage device
				device.managed = managed;
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().add(device);
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).applyLicense(device);
			}
			// update timestamp
			device.updateTimestamp();
			// persist
			storeHandler.persistDevice(device);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}


    // --------------------------------------------------------------------------------------------
    // Device
    // --------------------------------------------------------------------------------------------
    @Override
    public void setAgentDeviceInactiveByDeviceId(String agentId, String deviceId, Boolean inactive) throws ServiceFault {
        // Only flips the inactive flag and persists; no list or license changes take place, unlike
        // the managed setters. The config switch is read after the device lookup, an unchanged
        // value causes no write, and a null inactive throws at booleanValue and ends as 500.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive()) {
				return;
			}

			if (inactive.booleanValue() != device.inactive) {
				device.inactive = inactive;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
        }
        catch (ServiceFault sf1) {
            SoapErrorHandler.handleException(sf1);
            throw sf1;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentDeviceInactiveBySerialNo(String agentId, String serialNo, Boolean inactive) throws ServiceFault {
        // Same switch and change test as setAgentDeviceInactiveByDeviceId, with the device located
        // by serial number.
        checkLicense(agentId, serialNo);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive()) {
				return;
			}

			if (inactive.booleanValue() != device.inactive) {
				device.inactive = inactive;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
        }
        catch (ServiceFault sf2) {
            SoapErrorHandler.handleException(sf2);
            throw sf2;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Contact
    // --------------------------------------------------------------------------------------------

    @Override
    public List<RecipientGroup> getAgentRecipientGroups(String agentId) throws ServiceFault {
        // Returns the recipient groups from the agent's contact handler as a whole.
        checkLicense(agentId, "");
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            return AgentManager.getInstance().getContactHandler(agentRef.getAgent().agentId).getRecipientGroups();
        }
        catch (ServiceFault sf2) {
            SoapErrorHandler.handleException(sf2);
            throw sf2;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public RecipientGroup getAgentRecipientGroup(String agentId, String groupId) throws ServiceFault {
        // An empty groupId gives fault 201 before any lookup, and an id the contact handler does
        // not know gives 230.
        checkLicense(agentId, groupId);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            if (StringUtils.isNullOrEmpty(groupId)) {
                throw new ServiceFault("201", "RecipientGroup not found", "Function: getAgentRecipientGroup() Missing/Empty Parameter groupId Agent: " + agentRef.getAgent().agentId);
            }
            RecipientGroup recipientGroup = AgentManager.getInstance().getContactHandler(agentRef.getAgent().agentId).getRecipientGroup(groupId);
            if (recipientGroup == null) {
                throw new ServiceFault("230", "RecipientGroup not found", "Function: getAgentRecipientGroup() Unknown GroupId: " + groupId + " Agent: " + agentRef.getAgent().agentId);
            }
            return recipientGroup;
        }
        catch (ServiceFault sf3) {
            SoapErrorHandler.handleException(sf3);
            throw sf3;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Order
    // --------------------------------------------------------------------------------------------
    @Override
    public void setAgentOrderRunHandled(String agentId, String orderRunId, String comment) throws ServiceFault {
        // Marks every order of a run as ERP handled. The orders come from the store by run id, and
        // an empty result gives fault 200. For each order the device is looked up among the
        // agent's print devices, and orders whose device is not found there are skipped without a
        // fault.
        checkLicense(agentId, orderRunId);
        try {
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            // quotes in the id are doubled so it stays inside the SQL string literal
            String cond = "orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'";
            TonerOrderList list = store.getTonerOrders(cond, "", 0, 0);
			if (list.size() == 0) {
				throw new ServiceFault("200", "OrderRun not found", "Function: setAgentOrderRunHandled() Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}
			for (TonerOrder tonerOrder: list) {
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
				if (device != null) {
					// When the device's toner holds an order with the same id, that instance
					// replaces the store copy, so the flag and remark land on the object the toner
					// keeps and persistTonerOrder writes that one. Without a matching toner or
					// order the store copy is changed and persisted instead.
					Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
					if (toner != null) {
						TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
						if (searchTonerOrder != null) {
							tonerOrder = searchTonerOrder;
						}
					}
					tonerOrder.erpHandled = true;
					// An empty comment keeps the existing orderRemark, a non-empty one replaces
					// it. Example: remark X with a null comment stays X; with comment Y it becomes
					// Y.
					if (StringUtils.isNullOrEmpty(comment)) {
						//Dont override exists comment
					}
					else {
						tonerOrder.orderRemark = comment;
					}
					tonerOrder.updateTimestamp();
					store.persistTonerOrder(device, tonerOrder);
					logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order handled by setAgentOrderRunHandled");
				}
			}
        }
        catch (ServiceFault sf3) {
            SoapErrorHandler.handleException(sf3);
            throw sf3;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentOrderHandled(String agentId, String tonerOrderId, String comment) throws ServiceFault {
        checkLicense(agentId, tonerOrderId);
        try {
            // Single-order version of setAgentOrderRunHandled: unknown order ids give fault 200,
            // and an order whose device is not among the print devices is left unchanged without a
            // fault.
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderHandled() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.erpHandled = true;
				if (StringUtils.isNullOrEmpty(comment)) {
					//Dont override exists comment
				}
				else {
					tonerOrder.orderRemark = comment;
				}
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
				logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order handled by setAgentOrderHandled");
			}
        }
        catch (ServiceFault sf3) {
            SoapErrorHandler.handleException(sf3);
            throw sf3;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentOrderProcessed(String agentId, String tonerOrderId, String packageNo, Date packageSendDate, String transportProvider) throws ServiceFault {
        checkLicense(agentId, tonerOrderId, packageNo);
        try {
            // Marks the order handled and sent in one step, sets package number and provider,
            // clears trackingLink to empty and stores packageSendDate as a Timestamp. A null
            // packageSendDate throws at getTime after the earlier fields on the order object were
            // already assigned, and ends as 500 without a persist.
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);

			TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderProcessed() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.erpHandled = true;
				tonerOrder.packageSend = true;
				tonerOrder.packageNo = packageNo;
				tonerOrder.trackingLink = "";
				tonerOrder.transportProvider = transportProvider;
				tonerOrder.packageSendDate = new Timestamp(packageSendDate.getTime());
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
				logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order handled by setAgentOrderProcessed");
			}
        }
        catch (ServiceFault sf3) {
            SoapErrorHandler.handleException(sf3);
            throw sf3;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

	@Override
	public void setAgentOrderRunProcessed(String agentId, String orderRunId, String packageNo, Date packageSendDate, String transportProvider) throws ServiceFault {
		checkLicense(agentId, orderRunId);
		try {
			// Run version of setAgentOrderProcessed: every order of the run whose device is found
			// gets the same package data, empty tracking link and send date.
			Agent agent = getAgentByAgentId(agentId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			String cond = "orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'";
			TonerOrderList list = store.getTonerOrders(cond, "", 0, 0);
			if (list.size() == 0) {
				throw new ServiceFault("200", "OrderRun not found", "Function: setAgentOrderRunProcessed() Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}
			for (TonerOrder tonerOrder: list) {
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
				if (device != null) {
					Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
					if (toner != null) {
						TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
						if (searchTonerOrder != null) {
							tonerOrder = searchTonerOrder;
						}
					}
					tonerOrder.erpHandled = true;
					tonerOrder.packageSend = true;
					tonerOrder.packageNo = packageNo;
					tonerOrder.trackingLink = "";
					tonerOrder.transportProvider = transportProvider;
					tonerOrder.packageSendDate = new Timestamp(packageSendDate.getTime());
					tonerOrder.updateTimestamp();
					store.persistTonerOrder(device, tonerOrder);
					logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order handled by setAgentOrderRunProcessed");
				}
			}
		}
		catch (ServiceFault sf3) {
			SoapErrorHandler.handleException(sf3);
			throw sf3;
		}
		catch (Exception ex) { 
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

    @Override
    public void setAgentOrderRunSend(String agentId, String orderRunId, String packageNo, Date packageSendDate, String transportProvider, String trackingLink) throws ServiceFault {
        checkLicense(agentId, orderRunId, packageNo, trackingLink);
        try {
            // Like setAgentOrderRunProcessed, but trackingLink takes the supplied value instead of
            // being cleared.
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            String cond = "orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'";
            TonerOrderList list = store.getTonerOrders(cond, "", 0, 0);
			if (list.size() == 0) {
				throw new ServiceFault("200", "OrderRun not found", "Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}
			for (TonerOrder tonerOrder: list) {
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
				if (device != null) {
					Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
					if (toner != null) {
						TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
						if (searchTonerOrder != null) {
							tonerOrder = searchTonerOrder;
						}
					}
					tonerOrder.erpHandled = true;
					tonerOrder.packageSend = true;
					tonerOrder.packageNo = packageNo;
					tonerOrder.trackingLink = trackingLink;
					tonerOrder.transportProvider = transportProvider;
					tonerOrder.packageSendDate = new Timestamp(packageSendDate.getTime());
					tonerOrder.updateTimestamp();
					store.persistTonerOrder(device, tonerOrder);
					logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order send by setAgentOrderRunSend");
				}
			}
        }
        catch (ServiceFault sfx) {
            SoapErrorHandler.handleException(sfx);
            throw sfx;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentOrderSend(String agentId, String tonerOrderId, String packageNo, Date packageSendDate, String transportProvider, String trackingLink) throws ServiceFault {
        checkLicense(agentId, tonerOrderId, packageNo, trackingLink);
        try {
            // checkParameter is applied to agentId, tonerOrderId and packageSendDate before any
            // lookup; the rest matches setAgentOrderRunSend for a single order.
            checkParameter("agentId", agentId);
            checkParameter("tonerOrderId", tonerOrderId);
            checkParameter("packageSendDate", packageSendDate);
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}
			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.erpHandled = true;
				tonerOrder.packageSend = true;
				tonerOrder.packageNo = packageNo;
				tonerOrder.trackingLink = trackingLink;
				tonerOrder.transportProvider = transportProvider;
				tonerOrder.packageSendDate = new Timestamp(packageSendDate.getTime());
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
				logMarkedOrder(tonerOrder, "Agent: " + agentId + " --> ERP setting order send by setAgentOrderSend");
			}
        }
        catch (ServiceFault sfx) {
            SoapErrorHandler.handleException(sfx);
            throw sfx;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentExternalOrderId(String agentId, String tonerOrderId, String externalOrderId) throws ServiceFault {
        checkLicense(agentId, tonerOrderId);
        try {
            // Sets only externalOrderId on the order; the handled and sent flags stay as they are.
            checkParameter("agentId", agentId);
            checkParameter("tonerOrderId", tonerOrderId);
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentExternalOrderId() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.externalOrderId = externalOrderId;
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
			}
        }
        catch (ServiceFault sfx) {
            SoapErrorHandler.handleException(sfx);
            throw sfx;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentOrderComment(String agentId, String tonerOrderId, String comment) throws ServiceFault {
        checkLicense(agentId, tonerOrderId);
        try {
            // Overwrites orderRemark every time, null or empty included, unlike the handled
            // setters, which keep the remark when the comment is empty.
            checkParameter("agentId", agentId);
            checkParameter("tonerOrderId", tonerOrderId);
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderComment() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.orderRemark = comment;
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
			}
        }
        catch (ServiceFault sfx) {
            SoapErrorHandler.handleException(sfx);
            throw sfx;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentOrderDeliveryState(String agentId, String tonerOrderId, String deliveryState, Date deliveryDate, String deliveryPerson) throws ServiceFault {
        checkLicense(agentId, tonerOrderId, deliveryState);
        try {
            // deliveryDate is optional: null keeps the stored date, while deliveryState and
            // deliveryPerson are always overwritten.
            checkParameter("agentId", agentId);
            checkParameter("tonerOrderId", tonerOrderId);
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderDeliveryState() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
			if (device != null) {
				Toner toner = device.printDevice.toners.getById(tonerOrder.tonerId);
				if (toner != null) {
					TonerOrder searchTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
					if (searchTonerOrder != null) {
						tonerOrder = searchTonerOrder;
					}
				}
				tonerOrder.deliveryState = deliveryState;
				if (deliveryDate != null) {
					tonerOrder.deliveryDate = new Timestamp(deliveryDate.getTime());
				}
				tonerOrder.deliveryPerson = deliveryPerson;
				tonerOrder.updateTimestamp();
				store.persistTonerOrder(device, tonerOrder);
			}
        }
        catch (ServiceFault sfx) {
            SoapErrorHandler.handleException(sfx);
            throw sfx;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Ticket
    // --------------------------------------------------------------------------------------------
    @Override
    public void setAgentExternalTicketId(String agentId, String ticketId, String externalTicketId) throws ServiceFault {
        checkLicense(agentId, ticketId, externalTicketId);
        try {
            // The inner handlers log and rethrow; their ServiceFault then passes the outer catch
            // as well, so SoapErrorHandler receives the same fault a second time before it reaches
            // the caller.
            try {
                AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
                Ticket ticket = getAgentAndTicketByTicketId(agentRef, ticketId);
                IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
                ticket.externalTicketId = externalTicketId;
                ticket.updateTimestamp();
                store.persistTicket(ticket, false);
            }
            catch (ServiceFault sfx) {
                SoapErrorHandler.handleException(sfx);
                throw sfx;
            }
            catch (Exception ex) {
                SoapErrorHandler.handleException(ex);
                throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
            }
        }
        catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        }
        catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }



  // **************************************************************************
  // ** SUPPLY WIDGET FUNCTIONS
  // **************************************************************************
  @Override
  public void setAgentSupplyWidgetDataByDeviceId(String agentId, String deviceId,
    String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, deviceId, tonerId);
    // Agents without service 1 enabled in ServerManager get fault 590. The device must be a
    // managed one; an unmanaged device is reported as not found with 200. The widget data is
    // completed from device and toner, with deviceDnsName taking hostName and deviceHostName
    // taking the device name, plus display names from the color, type and filling enums.
    try {
      //get agent
      Agent agent = getAgentByAgentId(agentId);
      if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
        throw new ServiceFault("590", "Agent Widget Service not booked", "Function: setAgentSupplyWidgetDataByDeviceId() Agent: " + agent.agentId
          + " is not allowed to use the Widgetdata Service");
      }
      //get storehandler
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
      NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
      if (device == null) {
        throw new ServiceFault("200", "Device not found", "Function: setAgentSupplyWidgetDataByDeviceId() Unknown DeviceId: " + deviceId);
      }
      Toner toner = device.printDevice.toners.getById(tonerId);
      if (toner == null) {
        throw new ServiceFault("401", "Device: " + device.deviceId,
          "Function: setAgentSupplyWidgetDataByDeviceId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.agentId);
      }
      //fill widget data
      widgetData.tonerId = toner.tonerId;
      widgetData.deviceDnsName = device.hostName;
      widgetData.deviceHostName = device.name;
      widgetData.deviceIp = device.ipAddress;
      widgetData.tonerIndex = toner.tonerIndex;
      widgetData.colorIndex = toner.colorIndex;
      widgetData.tonerColor = toner.tonerColor;
      widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
      widgetData.tonerType = toner.tonerType;
      widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
      widgetData.tonerFillingType = toner.tonerFillingType;
      widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
      //localize & copy statusmessages
      widgetData.localizeStatusMessages(device.printDevice.consoleLanguage);
      toner.statusMessageLong = widgetData.statusMessageLong;
      toner.statusMessageShort = widgetData.statusMessageShort;
      toner.statusMessageValue = widgetData.statusMessageValue.getValue();
      toner.updateTimestamp();
      //persist the changed toner
      handler.persistToner(device, toner);
      //send widget data
      AmqSupplyWidgetData awd = new AmqSupplyWidgetData(ConfigManager.getServerConfig().getServerId(),
        ContactManager.getInstance().getClient().contactNo, agentId, device.deviceId, device.printDevice.serialNo, widgetData);
      // The outgoing message carries the server id, the client's contact number, the agent and
      // device ids and the serial number together with the completed widget data.
      ExtensionManager.getInstance().sendAgentWidgetData(awd);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public void setAgentSupplyWidgetDataBySerialNo(String agentId, String serialNo,
    String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, serialNo);
    // Same checks, completion, toner update and send as the deviceId variant, with the device
    // taken from the managed list by serial number; tonerId is not part of the license check here.
    try {
      //get agent
      Agent agent = getAgentByAgentId(agentId);
      if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
        throw new ServiceFault("590", "Agent Widget Service not booked", "Function: setAgentSupplyWidgetDataBySerialNo() Agent: " + agent.agentId
          + " is not allowed to use the Widgetdata Service");
      }
      //get storehandler
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
      //get device
      NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getBySerialNo(serialNo);
      if (device == null) {
        throw new ServiceFault("200", "Device not found", "Function: setAgentSupplyWidgetDataBySerialNo() Unknown SerialNo: " + serialNo + " Agent: "
          + agent.agentId);
      }
      Toner toner = device.printDevice.toners.getById(tonerId);
      if (toner == null) {
        throw new ServiceFault("401", "Device: " + device.deviceId, "Function: setAgentSupplyWidgetDataBySerialNo() Device has no Toner with tonerId: "
          + tonerId + " Agent: " + agent.agentId);
      }
      //fill widget data
      widgetData.tonerId = toner.tonerId;
      widgetData.deviceDnsName = device.hostName;
      widgetData.deviceHostName = device.name;
      widgetData.deviceIp = device.ipAddress;
      widgetData.tonerIndex = toner.tonerIndex;
      widgetData.colorIndex = toner.colorIndex;
      widgetData.tonerColor = toner.tonerColor;
      widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
      widgetData.tonerType = toner.tonerType;
      widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
      widgetData.tonerFillingType = toner.tonerFillingType;
      widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
      //localize & copy statusmessages
      widgetData.localizeStatusMessages(device.printDevice.consoleLanguage);
      toner.statusMessageLong = widgetData.statusMessageLong;
      toner.statusMessageShort = widgetData.statusMessageShort;
      toner.statusMessageValue = widgetData.statusMessageValue.getValue();
      toner.updateTimestamp();
      //persist the changed toner
      handler.persistToner(device, toner);
      //send widget data
      AmqSupplyWidgetData awd = new AmqSupplyWidgetData(ConfigManager.getServerConfig().getServerId(),
        ContactManager.getInstance().getClient().contactNo, agentId, device.deviceId, device.printDevice.serialNo, widgetData);
      ExtensionManager.getInstance().sendAgentWidgetData(awd);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** SERVICE WIDGET FUNCTIONS
  // **************************************************************************
  @Override
  public void setAgentServiceWidgetDataByDeviceId(String agentId, String deviceId,
    ServiceWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, deviceId);
    // Service status goes to the device instead of a toner: serviceInfo, serviceInfoShort and
    // serviceInfoStatus take the localized messages, replacing whatever
    // setAgentServiceInfoByDeviceId stored in serviceInfo. The same 590 and 200 checks as the
    // supply widget apply.
    try {
      //get agent
      Agent agent = getAgentByAgentId(agentId);
      if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
        throw new ServiceFault("590", "Agent Widget Service not booked", "Function: setAgentServiceWidgetDataByDeviceId() Agent: " + agent.agentId
          + " is not allowed to use the Widgetdata Service");
      }
      //get storehandler
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
      //find device
      NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
      if (device == null) {
        throw new ServiceFault("200", "Device not found", "Function: setAgentServiceWidgetDataByDeviceId() Unknown DeviceId: " + deviceId);
      }
      //copy & localize statusmessages
      widgetData.localizeStatusMessages(device.printDevice.consoleLanguage);
      widgetData.deviceDnsName = device.hostName;
      widgetData.deviceHostName = device.name;
      widgetData.deviceIp = device.ipAddress;
      device.serviceInfo = widgetData.statusMessageLong;
      device.serviceInfoShort = widgetData.statusMessageShort;
      device.serviceInfoStatus = widgetData.statusMessageValue.getValue();
      device.updateTimestamp();
      //persist the changed device
      handler.persistDevice(device);
      //send widget data
      AmqServiceWidgetData awd = new AmqServiceWidgetData(ConfigManager.getServerConfig().getServerId(),
        ContactManager.getInstance().getClient().contactNo, agentId, device.deviceId, device.printDevice.serialNo, widgetData);
      ExtensionManager.getInstance().sendAgentWidgetData(awd);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public void setAgentServiceWidgetDataBySerialNo(String agentId, String serialNo,
    ServiceWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, serialNo);
    // Same flow as setAgentServiceWidgetDataByDeviceId, with the device taken from the managed
    // list by serial number.
    try {
      //get agent
      Agent agent = getAgentByAgentId(agentId);
      if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
        throw new ServiceFault("590", "Agent Widget Service not booked", "Function: setAgentServiceWidgetDataBySerialNo() Agent: " + agent.agentId
          + " is not allowed to use the Widgetdata Service");
      }
      //get storehandler
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
      //get device
      NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getBySerialNo(serialNo);
      if (device == null) {
        throw new ServiceFault("200", "Device not found", "Function: setAgentServiceWidgetDataBySerialNo() Unknown SerialNo: " + serialNo + " Agent: "
          + agent.agentId);
      }
      //localize & copy statusmessages
      widgetData.localizeStatusMessages(device.printDevice.consoleLanguage);
      widgetData.deviceDnsName = device.hostName;
      widgetData.deviceHostName = device.name;
      widgetData.deviceIp = device.ipAddress;
      device.serviceInfo = widgetData.statusMessageLong;
      device.serviceInfoShort = widgetData.statusMessageShort;
      device.serviceInfoStatus = widgetData.statusMessageValue.getValue();
      device.updateTimestamp();
      //persist the changed device
      handler.persistDevice(device);
      //send widget data
      AmqServiceWidgetData awd = new AmqServiceWidgetData(ConfigManager.getServerConfig().getServerId(),
        ContactManager.getInstance().getClient().contactNo, agentId, device.deviceId, device.printDevice.serialNo, widgetData);
      ExtensionManager.getInstance().sendAgentWidgetData(awd);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** DEVICECHANGES FUNCTIONS
  // **************************************************************************
  @Override
  public List<ChangedItem> getAgentDeviceChangesSince(String agentId, Date since)
    throws ServiceFault {
    checkLicense(agentId, "");
    // Delegates to the device handler's change tracker; since is passed as given.
    try {
      Agent agent = getAgentByAgentId(agentId);
      IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
      return handler.getDeviceChangesTracker().getChangesSince(since);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public List<ChangedItem> getAgentDeviceChangesByDeviceIdSince(String agentId, String deviceId,
    Date since) throws ServiceFault {
    checkLicense(agentId, "");
    // Passes deviceId straight to the tracker; it is not checked against the agent's devices
    // first.
    try {
      Agent agent = getAgentByAgentId(agentId);
      IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
      return handler.getDeviceChangesTracker().getChangesSince(deviceId, since);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public List<ChangedItem> getAgentDeviceChangesDays(String agentId, int days) throws ServiceFault {
    checkLicense(agentId, "");
    // Day-based version of getAgentDeviceChangesSince, delegated to the tracker's getChangesDays.
    try {
      Agent agent = getAgentByAgentId(agentId);
      IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
      return handler.getDeviceChangesTracker().getChangesDays(days);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public List<ChangedItem> getAgentDeviceChangesByDeviceIdDays(String agentId, String deviceId,
    int days) throws ServiceFault {
    checkLicense(agentId, "");
    // Day-based version for one device, again without a device check.
    try {
      Agent agent = getAgentByAgentId(agentId);
      IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
      return handler.getDeviceChangesTracker().getChangesDays(deviceId, days);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** SNMP FUNCTIONS
  // **************************************************************************
  @Override
  public SnmpConfig getAgentSnmpConfig(String agentId) throws ServiceFault {
    checkLicense(agentId, "");
    // Returns the agent's SNMP config object taken from its config handler.
    try {
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
      SnmpConfig config = agent.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
      return config;
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public void setAgentSnmpConfig(String agentId, SnmpConfig snmpConfig) throws ServiceFault {
    checkLicense(agentId, "");
    // setSnmpConfig installs the supplied object as the agent's config, and that same object then
    // saves itself to the agent's config path with the flags true and false.
    try {
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
      agent.getAgent().getAgentHandler().getConfigHandler().setSnmpConfig(snmpConfig);
      snmpConfig.save(agent.getAgent().getAgentHandler().getConfigHandler().getConfigPath(), true, false);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public boolean getAgentSnmpOIDTotals(String agentId) throws ServiceFault {
    checkLicense(agentId, "");
    // Reports only the total-OID switch of the agent's SNMP config.
    try {
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
      SnmpConfig config = agent.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
      return config.isUseTotalOIDs();
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public void setAgentSnmpOIDTotals(String agentId, boolean oidTotals) throws ServiceFault {
    checkLicense(agentId, "");
    // Changes the switch on the agent's current SNMP config and saves that config to the agent's
    // config path, so other SNMP settings are written back unchanged.
    try {
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
      SnmpConfig config = agent.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
      config.setUseTotalOIDs(oidTotals);
      config.save(agent.getAgent().getAgentHandler().getConfigHandler().getConfigPath(), true, false);
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** COUNTER FUNCTIONS
  // **************************************************************************
  @Override
  public List<PrintCounter> getAgentCounters(String agentId, boolean managed)
    throws ServiceFault {
    checkLicense(agentId, "");
    // Collects the newest counter of each device across all linked agents from the managed or
    // unmanaged lists. Devices without a print part or without counters are skipped rather than
    // faulted.
    try {
      Agent iagent = getAgentByAgentId(agentId);
      List<Agent> agents = getLinkedAgents(iagent);
      List<PrintCounter> result = new ArrayList<>();
      for (Agent agent : agents) {
        IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
        DeviceList devices = null;
        if (managed) {
          devices = handler.getManagedDevices();
        } else {
          devices = handler.getUnmanagedDevices();
        }
        for (NetworkDevice device : devices) {
          if (device.printDevice != null && device.printDevice.counters.getMaxCounter() != null) {
            result.add(device.printDevice.counters.getMaxCounter());
          }
        }
      }
      return result;
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** ALERT FUNCTIONS
  // **************************************************************************
  @Override
  public List<DeviceAlert> getAgentAlerts(String agentId, boolean managed) throws ServiceFault {
    checkLicense(agentId, "");
    // Unlike getAgentAlertsByDeviceId, the alerts are added as they are, without copying, for
    // every device with a print part across the linked agents.
    try {
      Agent iagent = getAgentByAgentId(agentId);
      List<Agent> agents = getLinkedAgents(iagent);
      List<DeviceAlert> result = new ArrayList<>();
      for (Agent agent : agents) {
        IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
        DeviceList devices = null;
        if (managed) {
          devices = handler.getManagedDevices();
        } else {
          devices = handler.getUnmanagedDevices();
        }
        for (NetworkDevice device : devices) {
          if (device.printDevice != null) {
            for (DeviceAlert alert : device.printDevice.alerts) {
              result.add(alert);
            }
          }
        }
      }
      return result;
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  // **************************************************************************
  // ** SUPPLY FUNCTIONS
  // **************************************************************************
  @Override
  public List<Toner> getAgentSupplies(String agentId, boolean managed) throws ServiceFault {
    checkLicense(agentId, "");
    // Each toner of every device with a print part across the linked agents is added as a
    // cloneToner result.
    try {
      Agent iagent = getAgentByAgentId(agentId);
      List<Agent> agents = getLinkedAgents(iagent);
      List<Toner> result = new ArrayList<>();
      for (Agent agent : agents) {
        IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
        DeviceList devices = null;
        if (managed) {
          devices = handler.getManagedDevices();
        } else {
          devices = handler.getUnmanagedDevices();
        }
        for (NetworkDevice device : devices) {
          if (device.printDevice != null) {
            for (Toner toner : device.printDevice.toners) {
              result.add(toner.cloneToner());
            }
          }
        }
      }
      return result;
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  @Override
  public List<TonerLevel> getAgentSupplyLevels(String agentId, boolean managed)
    throws ServiceFault {
    checkLicense(agentId, "");
    // Adds the newest level of each toner across the linked agents; toners without any level are
    // skipped.
    try {
      Agent iagent = getAgentByAgentId(agentId);
      List<Agent> agents = getLinkedAgents(iagent);
      List<TonerLevel> result = new ArrayList<>();
      for (Agent agent : agents) {
        IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
        DeviceList devices = null;
        if (managed) {
          devices = handler.getManagedDevices();
        } else {
          devices = handler.getUnmanagedDevices();
        }
        for (NetworkDevice device : devices) {
          if (device.printDevice != null) {
            for (Toner toner : device.printDevice.toners) {
              if (toner.tonerLevels.getMaxLevel() != null) {
                result.add(toner.tonerLevels.getMaxLevel());
              }
            }
          }
        }
      }
      return result;
    } catch (ServiceFault sf) {
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }
}
