package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Agent-scoped SOAP operations. Each method checks the license, resolves the agent from agentId
 * and works through that agent's handlers. A ServiceFault is passed to SoapErrorHandler and
 * rethrown unchanged. Any other exception becomes a ServiceFault with code "500" that carries the
 * full exception message.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {
    // --------------------------------------------------------------------------------------------
    // Device
    // --------------------------------------------------------------------------------------------
    @Override
    public void setAgentDeviceInactiveByDeviceId(String agentId, String deviceId, Boolean inactive) throws ServiceFault {
        // This call is outside the try block, so a fault it raises is not passed to
        // SoapErrorHandler here.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);

			// The switch is read only after agent and device are resolved. An unknown agent or
			// device still raises a fault when the switch is off, but a valid request then returns
			// without any change or error.
			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive()) {
				return;
			}

			// A null inactive fails on unboxing and reaches the caller as a "500" fault. Nothing
			// is persisted and the timestamp is not bumped when the value is unchanged.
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
        checkLicense(agentId, serialNo);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
            IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive()) {
				return;
			}

			// Same rule as the lookup by device id: a null flag gives a "500" fault, and an
			// unchanged value writes nothing.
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
        // This call only concerns the agent, so an empty string is passed as the second argument.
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
        checkLicense(agentId, groupId);
        try {
            AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
            // An empty group id is rejected with code "201" before any lookup. An id that is given
            // but unknown gets "230" below.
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
        checkLicense(agentId, orderRunId);
        try {
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            // quotes in the id are doubled so it stays inside the SQL string literal
            String cond = "orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'";
            // Every order in the run is touched. Code "200" is raised only when the run has no
            // orders at all.
            TonerOrderList list = store.getTonerOrders(cond, "", 0, 0);
			if (list.size() == 0) {
				throw new ServiceFault("200", "OrderRun not found", "Function: setAgentOrderRunHandled() Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}
			for (TonerOrder tonerOrder: list) {
				// The store copy is swapped for the instance the device's toner already holds,
				// when there is one, so the change lands on that object and the same object is
				// persisted. Orders whose device is not among the agent's print devices are
				// skipped without a fault.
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
					// An empty or null comment keeps the remark already on the order.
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
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			// An order that exists but whose device is no longer among the print devices is left
			// unchanged, and the call still succeeds.
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderHandled() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			// Same lookup as for order runs: prefer the toner's own instance, and fall back to the
			// stored copy when the toner or the order is not found there.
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
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);

			TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder == null) {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderProcessed() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			// A null packageSendDate only fails once a device is found. It then surfaces as a
			// "500" fault after erpHandled and the other flags are already set in memory.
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
				// This variant has no tracking link parameter and always clears any link stored
				// earlier.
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
			Agent agent = getAgentByAgentId(agentId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			// Quotes are doubled here as in setAgentOrderRunHandled. A null id is concatenated as
			// the text null, so the condition compares against the literal 'null'.
			String cond = "orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'";
			TonerOrderList list = store.getTonerOrders(cond, "", 0, 0);
			if (list.size() == 0) {
				throw new ServiceFault("200", "OrderRun not found", "Function: setAgentOrderRunProcessed() Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}
			// All matching orders get the same package number, provider and send date.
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
					// The tracking link is cleared on every order in the run.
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

    /**
     * This is the run-wide form of setAgentOrderSend. Unlike that method, it does not call
     * checkParameter, so a null send date shows up as a "500" fault while orders are written.
     */
    @Override
    public void setAgentOrderRunSend(String agentId, String orderRunId, String packageNo, Date packageSendDate, String transportProvider, String trackingLink) throws ServiceFault {
        checkLicense(agentId, orderRunId, packageNo, trackingLink);
        try {
            Agent agent = getAgentByAgentId(agentId);
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
            // Same quote doubling and null handling as in the other order-run methods.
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
            // These checks run inside the try block, so their faults go through SoapErrorHandler.
            // A null packageSendDate is rejected here before anything is loaded.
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
				// Sending also marks the order as handled.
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

    /**
     * Only the external id and the timestamp change. No marking entry is logged for this change.
     */
    @Override
    public void setAgentExternalOrderId(String agentId, String tonerOrderId, String externalOrderId) throws ServiceFault {
        checkLicense(agentId, tonerOrderId);
        try {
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
				// A null or empty externalOrderId overwrites the existing value.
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
				// This assignment is unconditional, unlike the remark update in the handled
				// methods. A null or empty comment replaces the remark that was there.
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
				// State and person are always overwritten, even with null. The delivery date
				// changes only when one is given.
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
        // The ticket id and the external id are both part of the license check.
        checkLicense(agentId, ticketId, externalTicketId);
        try {
            try {
                AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
                // This throws a ServiceFault when the ticket is not found for the agent, so the
                // assignment below always has a ticket to work on.
                Ticket ticket = getAgentAndTicketByTicketId(agentRef, ticketId);
                IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
                ticket.externalTicketId = externalTicketId;
                ticket.updateTimestamp();
                // This persists only the ticket. No device is needed, unlike the order updates.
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
}
