package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Customer-facing SOAP functions. Every method follows one pattern. The licence check runs first,
 * then the agent is resolved from customerNo and the lookup runs on store handler 1. Fault codes
 * used here are 200 for an unknown serial or service id, 302 for no print device or no toner
 * levels, 310 for an unknown level id, 400 for an invalid colour, 401 for a missing toner, and 500
 * for any other exception.
 */
public class CustomerFunctions extends BaseFunctions implements
ICustomerFunctions {

  /* Orders functions */

  /**
   * This Function returns all the Orders for a given Customer without
   * DeviceId given Filter :
   * <ul>
   * <li>Only Orders with an order date after since</li>
   * </ul>
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param markHandled
   *            Pushed flag will be set for the object returned if markHandled
   *            is TRUE
   * @param since
   *            only Orders with a later order date are returned
   * @return TonerOrderList - List of TonerOrders
   * @throws ServiceFault
   *             Soap Fault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersSince(
      String customerNo,
      boolean markHandled,
      Date since) throws ServiceFault {

    TonerOrderList tl;

    // The licence check sits outside the try block, so any fault it raises bypasses
    // SoapErrorHandler and is not rewrapped as 500. An empty string is passed because this query
    // has no device.
    checkLicense(customerNo, "");

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // The comparison is strictly later than since. An order stamped exactly at since is not
      // returned, so a caller can pass back the last date it received without getting that order
      // twice.
      String filter = String
      .format(
          "contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')",
          dateToTimestampString(agent.getAgent().getAgentHandler()
              .getStoreHandler(1L).getStore(), since, false));
      tl = handler.getTonerOrders(filter, "", 0, 0);

      // markHandled runs on the list as fetched, before hidePackorders touches it. Swapping the
      // two calls would change which orders get their pushed flag set.
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      // Pack orders are hidden only when configured. This runs before logging, so the log
      // describes the list actually returned.
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersSince");
      return tl;
    } catch (ServiceFault t) {
      // The fault is logged and rethrown unchanged, so a code chosen in the try block reaches the
      // caller as set. Only other exceptions are turned into 500 below, and this clause must stay
      // ahead of that one.
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns all the Orders for a given Customer for a specific
   * DeviceId Filter :
   * <ul>
   * <li>Only Orders which were not pushed yet for a given customer</li>
   * </ul>
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param markHandled
   *            Pushed flag will be set for the object returned if markHandled
   *            is TRUE
   * @return TonerOrderList - List of TonerOrders
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersByDeviceId(
      String customerNo,
      String deviceId,
      boolean markHandled)
  throws ServiceFault {

    TonerOrderList tl;

    checkLicense(customerNo, deviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // The store's own literal for false is used, so the filter matches however that datastore
      // spells booleans. Without markHandled the same unpushed orders come back on every call.
      tl = handler.getTonerOrders(d,
          "contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = "
          +handler.getStore().getDataStore().falseString, "", 0, 0);
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersByDeviceId");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * Return the Orders of the last days for a given device
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param deviceId
   *            Identifier
   * @param markHandled
   *            marks entries returned to be handled in ERP system
   * @param days
   *            number of days back we want to load orders for
   * @return TonerOrderList with the Orders of these days.
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersByDeviceIdDays(
      String customerNo,
      String deviceId,
      boolean markHandled,
      int days)
  throws ServiceFault {

    TonerOrderList tl;

    checkLicense(customerNo, deviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // Unlike the since variants, this boundary is inclusive (>=), so an order exactly at the
      // cut-off is returned. The cut-off string is built for the agent's store so it matches that
      // store's date format.
      String filter =
          String
          .format(
              "contractType <> 5 AND contractType <> 6 AND (tonerOrderDate >= '%s')",
              daysToTimestampString(agent.getAgent().getAgentHandler()
                  .getStoreHandler(1L).getStore(), days));

      tl = handler.getTonerOrders(d, filter, "", 0, 0);

      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersByDeviceIdDays");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns all the Orders for a given Customer for a specific
   * DeviceId Filter :
   * <ul>
   * <li>Only Orders with an order date after since</li>
   * </ul>
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param markHandled
   *            Pushed flag will be set for the object returned if markHandled
   *            is TRUE
   * @return TonerOrderList - List of TonerOrders
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersByDeviceIdSince(
      String customerNo,
      String deviceId,
      boolean markHandled,
      Date since) throws ServiceFault {

    TonerOrderList tl;

    checkLicense(customerNo, deviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      String filter =
          String
          .format(
              "contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')",
              dateToTimestampString(agent.getAgent().getAgentHandler()
                  .getStoreHandler(1L).getStore(), since, false));

      tl = handler.getTonerOrders(d, filter, "", 0, 0);
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersByDeviceIdSince");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * Returns all Orders for the given OrderRunId for a given customer
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param orderRunId
   *            OrderRunId of the Orders; Orders without one if empty
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersByRunId(
      String customerNo,
      String orderRunId)
  throws ServiceFault {
    TonerOrderList tl = null;

    checkLicense(customerNo, orderRunId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

      // A null or empty run id selects orders with no run id at all. IS NULL is used because
      // comparing with = NULL would match nothing.
      if (StringUtils.isNullOrEmpty(orderRunId)) {
        tl = handler.getTonerOrders(
            "contractType <> 5 AND contractType <> 6 " +
                "AND orderRunId is NULL", "", 0, 0);
      } else {
        // Single quotes are doubled so the run id stays inside the SQL string literal. For
        // example, O'Neil becomes 'O''Neil' rather than ending the literal early.
        tl = handler.getTonerOrders(
            "contractType <> 5 AND contractType <> 6 AND orderRunId = '"
            + orderRunId.replace("'", "''") + "'", "", 0, 0);
      }
      // This query never calls markHandled, so fetching by run id leaves the pushed state of the
      // orders unchanged.
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersByRunId");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns all the Orders for a given Customer for a specific
   * SerialNo Filter :
   * <ul>
   * <li>Only Orders which were not pushed yet for a given customer</li>
   * </ul>
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param markHandled
   *            Pushed flag will be set for the object returned if markHandled
   *            is TRUE
   * @return TonerOrderList - List of TonerOrders
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersBySerialNo(
      String customerNo,
      String serialNo,
      boolean markHandled)
  throws ServiceFault {

    TonerOrderList tl;

    checkLicense(customerNo, serialNo);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      NetworkDevice d = AgentManager.getInstance()
      .getDeviceHandler(agent.getAgent().agentId)
      .getManagedDevices().getBySerialNo(serialNo);
      // This fault is thrown inside the try block. The ServiceFault clause logs it and rethrows it
      // with code 200 intact.
      if (d == null) {
        throw new ServiceFault("200", "Device not found", "Unknown SerialNo: "
            + serialNo);
      }
      tl = handler.getTonerOrders(d,
          "contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = "
          +handler.getStore().getDataStore().falseString, "", 0, 0);
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersBySerialNo");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns all the Orders for a given Customer for a specific
   * ServiceId Filter :
   * <ul>
   * <li>Only Orders which were not pushed yet for a given customer</li>
   * </ul>
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param markHandled
   *            Pushed flag will be set for the object returned if markHandled
   *            is TRUE
   * @return TonerOrderList - List of TonerOrders
   * @throws ServiceFault
   */
  @Override
  public List<TonerOrder> getCustomerOrdersByServiceId(
      String customerNo,
      String serviceId,
      boolean markHandled)
  throws ServiceFault {

    TonerOrderList tl;

    checkLicense(customerNo, serviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      NetworkDevice d = AgentManager.getInstance()
      .getDeviceHandler(agent.getAgent().agentId)
      .getManagedDevices().getByServiceId(serviceId);
      if (d == null) {
        throw new ServiceFault("200", "Device not found", "Unknown ServiceId: "
            + serviceId);
      }
      tl = handler.getTonerOrders(d,
          "contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = "
          +handler.getStore().getDataStore().falseString, "", 0, 0);
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersByServiceId");
      return tl;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This function returns the SupplyParts of a customer, filtered by
   * manufacturer and model if either of them is given.
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param manufacturer
   *            manufacturer filter
   * @param model
   *            model filter
   * @throws ServiceFault
   */
  @Override
  public SupplyPartList getCustomerSupplyParts(
      String customerNo,
      String manufacturer,
      String model)
  throws ServiceFault {
    checkLicense(customerNo, model);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      // Either a manufacturer or a model alone is enough to apply the filter. The other value is
      // passed through as received.
      if (!StringUtils.isNullOrEmpty(manufacturer) ||
          !StringUtils.isNullOrEmpty(model)) {
        return agent.getAgent().getAgentHandler().getDeviceHandler()
        .getSupplyParts().getByManufacturerModel(manufacturer, model);
      } else {
        // When both are null or empty, the full supply part list is returned.
        return agent.getAgent().getAgentHandler().getDeviceHandler()
        .getSupplyParts();
      }
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This function returns a list of Tickets whose ticket date lies within the
   * last days.
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param days
   *            number of days back
   * @throws ServiceFault
   */
  @Override
  public List<Ticket> getCustomerTickets(
      String customerNo,
      int days) throws ServiceFault {
    // days is passed as text only for the licence check. A value of 0 makes the cut-off the
    // current day.
    checkLicense(customerNo, String.valueOf(days));

    try {
      List<Ticket> result;

      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      String filter =
          String.format("(ticketDate >= '%s')",
              daysToTimestampString(agent.getAgent().getAgentHandler()
                  .getStoreHandler(1L).getStore(), days));

      // Tickets are filtered by date only, not by device, across the agent's store.
      result = agent.getAgent().getAgentHandler().getStoreHandler(1L)
          .getTickets(filter, "", 0, 0);

      return result;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This function returns the Ticket with the given ticketId.
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param ticketId
   *            identifier of the ticket
   * @throws ServiceFault
   */
  @Override
  public Ticket getCustomerTicket(
      String customerNo,
      String ticketId) throws ServiceFault {
    checkLicense(customerNo, ticketId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      Ticket result = agent.getAgent().getAgentHandler().getStoreHandler(1L)
          .getTicket(ticketId);

      return result;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This function sets the service status and the closed state of a ticket.
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param ticketId
   *            identifier of the ticket
   * @param serviceStatus
   *            new service status
   * @param ticketClosed
   *            whether the ticket is closed
   * @throws ServiceFault
   */
  @Override
  public void setCustomerTicketStatus(
      String customerNo,
      String ticketId,
      String serviceStatus,
      Boolean ticketClosed)
  throws ServiceFault {

    checkLicense(customerNo, ticketId);

    try {

      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      Ticket ticket = getAgentAndTicketByTicketId(agent, ticketId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

      // ticketClosed is a boxed Boolean. A null value throws NullPointerException on unboxing
      // here, and the general catch reports that as fault 500, so callers must send true or false.
      if (ticketClosed) {
        ticket.ticketClosed = true;
        // The close date is set to the current time whenever closed is requested. Closing an
        // already closed ticket therefore overwrites its earlier close date.
        ticket.ticketClosedDate = new Timestamp(new Date().getTime());
      } else {
        ticket.ticketClosed = false;
        // Reopening a ticket clears the close date so the ticket does not keep a stale one.
        ticket.ticketClosedDate = null;
      }

      // The status is stored exactly as given, including null or empty.
      ticket.ticketServiceStatus = serviceStatus;

      // The timestamp is updated before persisting so the stored record carries the time of this
      // change.
      ticket.updateTimestamp();
      handler.persistTicket(ticket, false);

    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /* Start TonerLevel functions */

  /**
   * This Function returns the max Toner Level of the Toner with the given
   * color for a given Customer and a specific DeviceId
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param deviceId
   *            unique identifier for a device
   * @param color
   *            color of the Toner
   * @return TonerLevel - max level of the Toner
   */
  @Override
  public TonerLevel getCustomerTonerLevelByDeviceId(
      String customerNo,
      String deviceId,
      String color) throws ServiceFault {
    checkLicense(customerNo, deviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      // A device without a print device reports the same 302 as a toner with no levels, so callers
      // cannot tell the two cases apart.
      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // The colour is lower-cased so "Cyan" and "cyan" resolve alike. A null colour throws
      // NullPointerException here and is reported as fault 500.
      TonerColors c = TonerColors.get(color.toLowerCase());
      // An unrecognised colour is rejected with 400 before any toner is looked up.
      if (c == TonerColors.unknownColor) {
        throw new ServiceFault("400", "Color: " + color,
            "Invalid Toner Color Agent: " + agent.getAgent().agentId);
      }
      Toner t = d.printDevice.toners.getByColor(c.getValue());
      if (t == null) {
        throw new ServiceFault("401", "Device: " + deviceId,
            "Device has no Toner with Color: " + color + " Agent: "
            + agent.getAgent().agentId);
      }

      // Only the highest recorded level is returned. A toner with no levels yields null, which is
      // reported as 302 rather than returned.
      TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
      if (tonerLevel == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      return tonerLevel;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns the max Toner Level of the Toner with the given
   * tonerId for a given Customer and a specific DeviceId
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param deviceId
   *            unique identifier for a device
   * @param tonerId
   *            identifier of the Toner
   * @return TonerLevel - max level of the Toner
   */
  @Override
  public TonerLevel getCustomerTonerLevelByTonerId(
      String customerNo,
      String deviceId,
      String tonerId) throws ServiceFault {
    checkLicense(customerNo, deviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // The toner is found by id alone, so no colour validation applies on this path.
      Toner t = d.printDevice.toners.getById(tonerId);
      if (t == null) {
        throw new ServiceFault("401", "Device: " + deviceId,
            "Device has no Toner with tonerId: " + tonerId + " Agent: "
            + agent.getAgent().agentId);
      }

      TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
      if (tonerLevel == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      return tonerLevel;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns the Toner Level for the given levelId
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param levelId
   *            identifier of the Toner Level
   * @return TonerLevel - the Toner Level
   */
  @Override
  public TonerLevel getCustomerTonerLevelByLevelId(
      String customerNo,
      int levelId) throws ServiceFault {
    checkLicense(customerNo, String.valueOf(levelId));
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

      // The level is read straight from the store by id, without checking which device or toner it
      // belongs to.
      TonerLevel level = handler.getStore().getTonerLevel(levelId);

      if (level == null) {
        throw new ServiceFault("310", "LevelId: " + levelId,
            "No Tonerlevel available Agent: " + agent.getAgent().agentId);
      }
      return level;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns the max Toner Level of the Toner with the given
   * color for a given Customer and a specific SerialNo
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param serialNo
   *            serial number for a device
   * @param color
   *            color of the Toner
   * @return TonerLevel - max level of the Toner
   */
  @Override
  public TonerLevel getCustomerTonerLevelBySerialNo(
      String customerNo,
      String serialNo,
      String color) throws ServiceFault {
    checkLicense(customerNo, serialNo);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceBySerialNo(agent, serialNo);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + serialNo,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      TonerColors c = TonerColors.get(color.toLowerCase());
      if (c == TonerColors.unknownColor) {
        throw new ServiceFault("400", "Color: " + color,
            "Invalid Toner Color Agent: " + agent.getAgent().agentId);
      }
      Toner t = d.printDevice.toners.getByColor(c.getValue());
      if (t == null) {
        throw new ServiceFault("401", "Device: " + serialNo,
            "Device has no Toner with Color: " + color + " Agent: "
            + agent.getAgent().agentId);
      }

      TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
      if (tonerLevel == null) {
        throw new ServiceFault("302", "Device: " + serialNo,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      return tonerLevel;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

  /**
   * This Function returns the max Toner Level of the Toner with the given
   * color for a given Customer and a specific ServiceId
   *
   * @param customerNo
   *            unique identifier for a customer
   * @param serviceId
   *            service id for a device
   * @param color
   *            color of the Toner
   * @return TonerLevel - max level of the Toner
   */
  @Override
  public TonerLevel getCustomerTonerLevelByServiceId(
      String customerNo,
      String serviceId,
      String color) throws ServiceFault {
    checkLicense(customerNo, serviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceByServiceId(agent, serviceId);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + serviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      TonerColors c = TonerColors.get(color.toLowerCase());
      if (c == TonerColors.unknownColor) {
        throw new ServiceFault("400", "Color: " + color,
            "Invalid Toner Color Agent: " + agent.getAgent().agentId);
      }
      Toner t = d.printDevice.toners.getByColor(c.getValue());
      if (t == null) {
        throw new ServiceFault("401", "Device: " + serviceId,
            "Device has no Toner with Color: " + color + " Agent: "
            + agent.getAgent().agentId);
      }

      TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
      if (tonerLevel == null) {
        throw new ServiceFault("302", "Device: " + serviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      return tonerLevel;
    } catch (ServiceFault t) {
      SoapErrorHandler.handleException(t);
      throw t;
    } catch (Exception e) {
      SoapErrorHandler.handleException(e);
      throw new ServiceFault("500", "Internal Server Error",
          ExceptionUtils.getFullMessage(e));
    }
  }

}
