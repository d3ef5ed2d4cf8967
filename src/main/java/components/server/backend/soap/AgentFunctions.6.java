package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.enums.FetchTypes;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.DeviceNotifications;
import components.server.manager.ConfigManager;

/**
 * These are SOAP operations for one agent's devices, each offered twice: by device ID and by
 * serial number. Every operation checks the license, resolves the agent and device, and persists
 * only through that agent's store handler. Every failure is reported as a ServiceFault.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {
  /*
   * Check agent and serial, check note changed, if so set new text and update device
   */
  @Override
  public void setAgentCustomerInfoBySerialNo(String agentId, String serialNo, String customerInfo)
      throws ServiceFault {
    // checkLicense runs outside the try. A fault it raises reaches the caller without passing
    // through SoapErrorHandler.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      // This resolves the device within the given agent. A lookup failure raised as a ServiceFault
      // passes through unchanged.
      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // "-" is the marker for clearing the field to an empty string. equals is called on the
      // argument, so a null customerInfo ends in the 500 fault.
      if (customerInfo.equals("-")) {
        customerInfo = "";
      }
      // An unchanged value returns before updateTimestamp, so a repeated call leaves both the
      // timestamp and the store untouched.
      if (StringUtils.isEqualText(device.customerInfo, customerInfo)) {
        return;
      }
      // The timestamp is set before persisting, so the stored record carries the time of this
      // change.
      device.customerInfo = customerInfo;
      device.updateTimestamp();

      dbConnector.persistDevice(device);

    } catch (ServiceFault sf) {
      // A ServiceFault is caught first so its own code reaches the caller instead of being wrapped
      // as a 500. It is still passed to the error handler first.
      SoapErrorHandler.handleException(sf);
      throw sf;
    } catch (Exception ex) {
      SoapErrorHandler.handleException(ex);
      // Any other exception becomes a 500 fault that carries the full exception message.
      throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
    }
  }

  /*
   * Check agent and device, check references changed, if so set new text and update device
   */
  @Override
  public void setAgentReferencesByDeviceId(String agentId, String deviceId, String reference1,
      String reference2, String reference3) throws ServiceFault {
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // "-" clears a reference to an empty string. Any null reference argument ends in the 500
      // fault.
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
      
      // A stored null is always replaced and always forces a persist, even when the incoming value
      // is empty after the "-" conversion. This moves a null reference to a non-null one.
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
      // The null-or-different rule is applied in the same way to each of the three references.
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
      // The timestamp is only touched when at least one reference really changed.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;
      // "-" clears a reference, and a null argument ends in the 500 fault.
      if (reference1.equals("-")) {
        reference1 = "";
      }
      if (reference2.equals("-")) {
        reference2 = "";
      }
      if (reference3.equals("-")) {
        reference3 = "";
      }
      
      // A stored null is always replaced and always forces a persist, even when the incoming value
      // is empty. Each of the three references is checked separately, and any one change persists
      // all three.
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
      // Returns without a timestamp update or a write when no reference changed.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // Every flag is overwritten with no change detection, so this call always updates the
      // timestamp and persists. Each field of notifications must be non-null, because getValue on
      // a null field ends in the 500 fault.
      device.doCounterClearing = notifications.doCounterClearing.getValue();
      device.doCounterNotification = notifications.doCounterNotification.getValue();
      device.doContingentWarning = notifications.doContingentWarning.getValue();
      device.doContingentNotification = notifications.doContingentNotification.getValue();
      device.doContingentClearingNotification =
          notifications.doContingentClearingNotification.getValue();
      // The source field is doSuppliesOrderedNotification, but the target is
      // doSuppliesOrderNotification. The getters map the same pair in reverse, so a rename has to
      // change both sides.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // Every flag is overwritten and the device is always persisted. Any null field in
      // notifications ends in the 500 fault.
      device.doCounterClearing = notifications.doCounterClearing.getValue();
      device.doCounterNotification = notifications.doCounterNotification.getValue();
      device.doContingentWarning = notifications.doContingentWarning.getValue();
      device.doContingentNotification = notifications.doContingentNotification.getValue();
      device.doContingentClearingNotification =
          notifications.doContingentClearingNotification.getValue();
      // This pairs the differently named supplies-order fields. It must stay mirrored with the
      // getters.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);

      DeviceNotifications notifications = new DeviceNotifications();

      // Read only: no store handler is fetched and nothing is persisted. Each stored flag is
      // turned back into a FetchTypes value.
      notifications.doCounterClearing = FetchTypes.get(device.doCounterClearing);
      notifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);

      notifications.doContingentWarning = FetchTypes.get(device.doContingentWarning);
      notifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
      notifications.doContingentClearingNotification =
          FetchTypes.get(device.doContingentClearingNotification);
      // This maps the reverse of the setters' doSuppliesOrderedNotification to
      // doSuppliesOrderNotification pairing.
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
    // A license failure here skips SoapErrorHandler, because it is raised before the try.
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);

      DeviceNotifications notifications = new DeviceNotifications();

      // This is the read-only mirror of setAgentDeviceNotificationsBySerialNo. It uses the same
      // field pairing.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // The config gate comes after the agent and device lookups. An unknown agent or device still
      // raises a fault when location assignment is disabled.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      
      if (location.equals("-")) {
        location = "";
      }

      // The equality check runs before the override rule. Sending the stored value back is a no-op
      // even when overriding is disabled.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
      
      // Checked after the lookups, so an unknown serial number still faults when assignment is
      // disabled.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      
      if (location.equals("-")) {
        location = "";
      }

      // Resending the stored location is a no-op, whatever the override setting.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // "-" clears the inventory number to an empty string. A null argument ends in the 500 fault.
      if (inventoryNo.equals("-")) {
        inventoryNo = "";
      }
      // printDevice is read without a null check. A device lacking it ends in the generic 500
      // fault, not the 403 used by the cost centre setters.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // "-" clears the value, and a null argument ends in the 500 fault.
      if (inventoryNo.equals("-")) {
        inventoryNo = "";
      }
      // printDevice is read without a null check. A device lacking it reaches the caller as the
      // generic 500 fault.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;

      // When place assignment is disabled, the call returns without a fault after the lookups.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      // Only a non-empty stored building blocks the write when overriding is disabled. A stored
      // floor or room with an empty building can still be replaced. The test runs before the "-"
      // conversion and looks only at the stored value.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          && (!StringUtils.isNullOrEmpty(device.building))) {
        return;
      }

      // "-" clears the matching part to an empty string. A null argument ends in the 500 fault.
      if (building.equals("-")) {
        building = "";
      }
      if (floor.equals("-")) {
        floor = "";
      }
      if (room.equals("-")) {
        room = "";
      }

      // The three parts are compared one by one. Any single difference is enough to persist the
      // device.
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

      // A true result from updateLocationFromBFR counts as a change on its own. The derived
      // location can be persisted even when building, floor and room all match what was sent.
      if (device.updateLocationFromBFR()) {
        update = true;
      }

      // With nothing changed, the timestamp is left alone and nothing is written.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      boolean update = false;

      // When place assignment is disabled, the call returns silently. The lookups before it can
      // still raise faults.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceAssign())) {
        return;
      }
      // Only a non-empty stored building blocks the write here. Floor and room alone never do.
      if (!(ConfigManager.getSoapInterfaceConfig().isAllowDevicePlaceOverride())
          && (!StringUtils.isNullOrEmpty(device.building))) {
        return;
      }

      // "-" clears each part, and a null argument ends in the 500 fault.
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

      // A true result here makes the derived location alone enough to persist.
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
    checkLicense(agentId, deviceId);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // A device without printDevice data is rejected with a 403 fault. It is thrown inside the
      // try, so the ServiceFault catch hands it on with its own code rather than as a 500.
      if (device.printDevice == null) {
        throw new ServiceFault("403", "Device not full scanned",
            "Function: setAgentCostCentreByDeviceId() Unable to set costCentre for DeviceId: "
                + deviceId + " Agent: " + agent.getAgent().agentId);
      }

      // "-" clears the cost centre to an empty string. The conversion runs after the printDevice
      // check, so a clear request on such a device is still refused.
      if (costCenter.equals("-")) {
        costCenter = "";
      }
      // Unchanged values return without touching the timestamp or the store.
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
    checkLicense(agentId, serialNo);
    try {
      // check that the agent is valid and currently stored in the db
      AgentRef agent = new AgentRef(getAgentByAgentId(agentId));

      NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
      IStoreHandler dbConnector =
          AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

      // A missing printDevice is rejected with a 403 fault. The ServiceFault catch passes it on
      // unchanged instead of wrapping it.
      if (device.printDevice == null) {
        throw new ServiceFault("403", "Device not full scanned",
            "Function: setAgentCostCentreBySerialNo() Unable to set costCentre for SerialNo: "
                + serialNo + " Agent: " + agent.getAgent().agentId);
      }

      // "-" clears the cost centre, and a null argument ends in the 500 fault.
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
}
