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

/**
 * SOAP operations scoped to one agent. Each method calls checkLicense with its arguments before
 * the try block, so a failing license check is not routed through SoapErrorHandler here.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

    @Resource
    private WebServiceContext ctx;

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

    @Override
    public void markAgentOrderHandled(String agentId, String deviceId, String tonerOrderId) throws ServiceFault {
        checkLicense(agentId, deviceId, tonerOrderId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // The order is looked up only in this agent's store handler, so an id belonging to
            // another agent also ends in fault 201.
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

    @Override
    public String addAgentDevice(String agentId, String ipAddress, String hostName, String serialNo, String macAddress, String groupName) throws ServiceFault {
        checkLicense(agentId, ipAddress, serialNo);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            if (!StringUtils.isNullOrEmptySOAP(ipAddress) || !StringUtils.isNullOrEmptySOAP(hostName)) {
                if (!StringUtils.isNullOrEmptySOAP(serialNo) || !StringUtils.isNullOrEmptySOAP(macAddress)) {
                    // Duplicate check runs in the order IP, MAC, serial number, host name, and
                    // each key searches managed devices before unmanaged ones. Empty keys are
                    // skipped, and the first match ends the search.
                    NetworkDevice oldDevice = null;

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

                    // A match on any single key rejects the whole call with fault 109; no existing
                    // device is updated.
                    if (oldDevice != null) {
                        throw new ServiceFault("109", "Failed to add Device", "Device already exists");
                    }

                    NetworkDevice device = new NetworkDevice(agentId);
                    device.printDevice = new PrintDevice(device);
                    // OR keeps any flag bits the constructor already set and adds NotScanned.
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
                    // Uses the IP even when it is empty; name is only filled if it is still empty
                    // after construction.
                    if (StringUtils.isNullOrEmptySOAP(device.name)) {
                        device.name = device.ipAddress;
                    }
                    // With no groupName the constructor's groupId stays. A name that does not
                    // resolve falls back to "0".
                    if (!StringUtils.isNullOrEmptySOAP(groupName)) {
                        device.groupId = devices.getGroupId(groupName);
                        if (StringUtils.isNullOrEmpty(device.groupId)) {
                            device.groupId = "0";
                        }
                    }
                    device.deviceAdded = new Timestamp(new Date().getTime());
                    // Runs after the host name fix-up, so with no MAC and no host name the MAC
                    // ends up holding the IP. Moving the host name fix-up below this would leave
                    // the MAC empty in that case.
                    if (StringUtils.isNullOrEmptySOAP(device.macAddress)) {
                        device.macAddress = device.hostName;
                    }

                    // Built from the agent's network config with group assignment and group
                    // handling turned off for this call; groupId was already decided above.
                    ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agent.getAgent().agentId).getNetworkConfig());
                    scanSettings.assignNewToGroup = false;
                    scanSettings.scanGroupHandling = 0;
                    devices.handleFoundDevice(device, device.managed, scanSettings);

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

    @Override
    public void assignAgentDeviceGroupByDeviceId(String agentId, String deviceId, String groupId) throws ServiceFault {
        checkLicense(agentId, deviceId, groupId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
            // Null or empty means group "0". "0" is accepted even though it is not looked up in
            // the device groups.
            if (StringUtils.isNullOrEmpty(groupId)) {
                groupId = "0";
            }
            // An unknown groupId gives fault 218 even when assignment is disabled, because this
            // check comes before the config gates.
            if ((devices.getDeviceGroups().getById(groupId) != null) || (groupId.equals("0"))) {
                if (ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
                    if (ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
                        // The comparison ignores case. If the group is unchanged, neither the
                        // timestamp nor the store is touched.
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
            // When location assignment is disabled, the method returns before the location is
            // checked. An unknown locationId then raises no fault 219.
            if (ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
                if ((contacts.getLocations().getById(locationId) != null) || (locationId.equals("-1"))) {
                    if (!locationId.equalsIgnoreCase(device.contactId)) {
                        // When override is off, only devices whose contactId is still "-1" get a
                        // location.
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
                            // The timestamp is updated before persisting so the stored record
                            // carries the change time.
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

    @Override
    public List<DeviceAlert> getAgentAlertsByDeviceId(String agentId, String deviceId) throws ServiceFault {
        checkLicense(agentId, deviceId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            // A device without printDevice gives fault 303 rather than an empty list. A print
            // device with no alerts returns an empty list.
            if (device.printDevice != null) {
                List<DeviceAlert> result = new ArrayList<>();
                for (DeviceAlert alert : device.printDevice.alerts) {
                    // Each alert is copied into a new DeviceAlert. The returned list therefore
                    // holds new objects, not the ones held in printDevice.alerts.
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

    @Override
    public List<DeviceAlert> getAgentAlertsByDeviceIdDays(String agentId, String deviceId, int days) throws ServiceFault {
        checkLicense(agentId, deviceId);

        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            if (device.printDevice != null) {
                // The cutoff string is built against the agent's store and compared with
                // recordTimestamp inside the filter text.
                String filter = String.format("(recordTimestamp >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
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
}
