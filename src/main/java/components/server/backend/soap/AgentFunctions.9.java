package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.common.changedItems.ChangedItem;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.list.DeviceList;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SOAP operations an agent calls to push widget status and to read device changes, SNMP settings,
 * counters, alerts and supplies. Each operation logs any failure through SoapErrorHandler and
 * reports it as a ServiceFault.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

  // **************************************************************************
  // ** SUPPLY WIDGET FUNCTIONS
  // **************************************************************************
  @Override
  public void setAgentSupplyWidgetDataByDeviceId(String agentId, String deviceId,
    String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
    // checkLicense runs outside the try, so a fault it raises reaches the caller directly and is
    // never passed to SoapErrorHandler. Every method in this class follows this pattern.
    checkLicense(agentId, deviceId, tonerId);
    try {
      //get agent
      Agent agent = getAgentByAgentId(agentId);
      // Both widget setters refuse the call with fault 590 before any device lookup or write when
      // the widget service is not enabled for the agent.
      if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
        throw new ServiceFault("590", "Agent Widget Service not booked", "Function: setAgentSupplyWidgetDataByDeviceId() Agent: " + agent.agentId
          + " is not allowed to use the Widgetdata Service");
      }
      //get storehandler
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
      // Only managed devices are searched, so an id of an unmanaged device yields fault 200.
      NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
      if (device == null) {
        throw new ServiceFault("200", "Device not found", "Function: setAgentSupplyWidgetDataByDeviceId() Unknown DeviceId: " + deviceId);
      }
      // printDevice is used without a null check here, unlike the list functions further down. A
      // device without one ends in a runtime exception, reported as fault 500.
      Toner toner = device.printDevice.toners.getById(tonerId);
      if (toner == null) {
        throw new ServiceFault("401", "Device: " + device.deviceId,
          "Function: setAgentSupplyWidgetDataByDeviceId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.agentId);
      }
      //fill widget data
      widgetData.tonerId = toner.tonerId;
      // The widget's DNS name field is filled from hostName and its host name field from name. The
      // service widget setters use the same pairing, so change all four together.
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
      // The toner is changed in memory before it is persisted. If persistToner throws, the
      // in-memory toner keeps the new messages and timestamp, and fault 500 is returned.
      toner.updateTimestamp();
      //persist the changed toner
      handler.persistToner(device, toner);
      //send widget data
      AmqSupplyWidgetData awd = new AmqSupplyWidgetData(ConfigManager.getServerConfig().getServerId(),
        ContactManager.getInstance().getClient().contactNo, agentId, device.deviceId, device.printDevice.serialNo, widgetData);
      // The message is sent only after the store succeeded. A send failure leaves the toner stored
      // but not published, and the caller still gets fault 500.
      ExtensionManager.getInstance().sendAgentWidgetData(awd);
    } catch (ServiceFault sf) {
      // The ServiceFault catch must stay ahead of the generic one so the specific codes (200, 401,
      // 590) reach the caller unchanged. Any other exception, including a runtime failure in the
      // lookups or the persist, becomes fault 500 carrying the full exception message.
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /**
   * Same steps as the deviceId variant, except the device is found by serial number among managed
   * devices. Its not-found fault also names the agent.
   */
  @Override
  public void setAgentSupplyWidgetDataBySerialNo(String agentId, String serialNo,
    String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, serialNo);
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
      // The toner takes the texts only after localizeStatusMessages has run on the widget data.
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
      // The timestamp is set after all three fields, right before persisting. The broker message
      // is sent only if persistDevice succeeded.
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

  /**
   * Serial number variant of the service widget setter; the lookup again covers managed devices
   * only.
   */
  @Override
  public void setAgentServiceWidgetDataBySerialNo(String agentId, String serialNo,
    ServiceWidgetData widgetData) throws ServiceFault {
    checkLicense(agentId, serialNo);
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
    try {
      // The change queries read only this agent's tracker, not its linked agents. Unlike the
      // widget setters, they do not check whether the widget service is enabled.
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

  /**
   * deviceId is not checked against the device list. What an unknown id returns is up to the
   * tracker.
   */
  @Override
  public List<ChangedItem> getAgentDeviceChangesByDeviceIdSince(String agentId, String deviceId,
    Date since) throws ServiceFault {
    checkLicense(agentId, "");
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

  /**
   * days is passed through without a range check.
   */
  @Override
  public List<ChangedItem> getAgentDeviceChangesDays(String agentId, int days) throws ServiceFault {
    checkLicense(agentId, "");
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
    try {
      // The new config is set on the handler first and then saved to the agent's config path. If
      // save throws, the handler already holds the new config and fault 500 is returned.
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
    try {
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
      // Only the total-OID flag is changed, but the whole SnmpConfig is then saved to the agent's
      // config path.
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
    try {
      Agent iagent = getAgentByAgentId(agentId);
      // Results cover every agent returned by getLinkedAgents for the requesting agent. Each
      // device appears once per agent that lists it.
      List<Agent> agents = getLinkedAgents(iagent);
      List<PrintCounter> result = new ArrayList<>();
      for (Agent agent : agents) {
        IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
        DeviceList devices = null;
        // managed picks exactly one of the two device lists. Managed and unmanaged devices are
        // never returned together.
        if (managed) {
          devices = handler.getManagedDevices();
        } else {
          devices = handler.getUnmanagedDevices();
        }
        for (NetworkDevice device : devices) {
          // At most one counter per device, the max counter. Devices without a printDevice or
          // without any counter are skipped.
          if (device.printDevice != null && device.printDevice.counters.getMaxCounter() != null) {
            result.add(device.printDevice.counters.getMaxCounter());
          }
        }
      }
      // An empty list, never null, is returned when no linked agent has matching devices.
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
            // Alerts are added as the device's own objects, with no copy step.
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
              // Each toner goes through cloneToner() instead of being added directly, as alerts
              // and counters are.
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
              // Only the max level of each toner is returned. Toners without any level are
              // skipped.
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
