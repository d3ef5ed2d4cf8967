package components.server.backend.soap;
import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.statistics.TonerStatistics;
import components.base.exceptions.ExceptionUtils;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.TonerChange;
import components.core.device.TonerOrder;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerOrderList;
import components.core.history.HistoryList;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import components.server.manager.StoreManager;
import java.util.Date;
import java.util.List;

// SOAP agent operations: fetching orders, order runs and toner changes for an agent, and
// marking those items as handled or unhandled in the SOAP store.
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {
	/**
	 * Returns one order of the agent by id, with pack orders hidden when configured. An unknown id
	 * yields fault "200".
	 */
	@Override
	public TonerOrder getAgentOrderByOrderId(String agentId, String orderId) throws ServiceFault {
		checkLicense(agentId, orderId);

		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrder order = handler.getTonerOrder(orderId);
			// Code "200" leaves through the ServiceFault catch below unchanged instead of being
			// turned into a 500.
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
		checkLicense(agentId, "");
		AgentRef agent = null;
		try {
			// agent is assigned before the lock is taken so the finally block can release it. If
			// the lookup throws, agent stays null and no release is attempted.
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			OrderRunList orderRunsTemp = new OrderRunList();
			OrderRunList orderRuns = new OrderRunList();
			// The runs come back sorted by orderRunDate, and the loop below keeps that order.
			handler.fillOrderRuns(orderRunsTemp, "", "orderRunDate", 0, 0);
			
			for(OrderRun o: orderRunsTemp) {
				// Skips runs already recorded with handledType 1 by markAgentOrderRunSoapHandled.
				// The agentId and the id string must match the ones stored there, or a marked run
				// comes back. This costs one store lookup per run.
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
			// Releases on every exit path once agent is set, so a fault does not leave the
			// interface lock held.
			if(agent != null) agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
		}
	}

	@Override
	public List<OrderRun> getAgentOrderRunsDays(String agentId, int days) throws ServiceFault {
		checkLicense(agentId, String.valueOf(days));
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());

			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			// days is turned into a timestamp in the store's own format, and the bound is
			// inclusive. Unlike getAgentOrderRuns, runs already marked handled are still returned.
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
		checkLicense(agentId, String.valueOf(since));
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());

			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			// Strict bound: a run dated exactly at since is not returned. Runs already marked
			// handled are still included.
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
		checkLicense(agentId, orderRunId);
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			TonerOrderList orders = null;
			if(StringUtils.isNullOrEmpty(orderRunId)) {
				// A null or empty run id selects orders not attached to any run. Contract types 5
				// and 6 are excluded, as in the other run and unpushed-order queries.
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

	/**
	 * Records an order run as fetched so getAgentOrderRuns omits it. With
	 * isForceSetHandledOnMarkRun set, it also flags the run in the ERP with a note holding the
	 * current time.
	 */
	@Override
	public void markAgentOrderRunSoapHandled(String agentId, String orderRunId) throws ServiceFault {
		checkLicense(agentId, orderRunId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			
			//mark this orderRunId as soap fetched to filter later on getAgentOrderRuns
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			// Type 1 is the order-run kind that getAgentOrderRuns filters on.
			// markAgentOrderRunSoapUnhandled deletes with the same type, so the two must stay in
			// step.
			handledEntry.handledType = 1;
			handledEntry.handledId = orderRunId;
			handledEntry.updateHandledTimestamp();
			// The handled entry is persisted before the optional ERP flagging below. If
			// forceOrderRunErpFlagged throws, the run stays marked while the caller receives a 500
			// fault.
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
		
		try {
			// The result is unused. The lookup is kept so that a throw from it stops the call
			// before the handled entry is deleted.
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
		
		try {
			new AgentRef(getAgentByAgentId(agentId));
			
			//mark this ticketId as soap fetched
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			// Type 3 pairs with the delete in markAgentTicketSoapUnhandled. Changing it here alone
			// would leave entries that can no longer be unmarked.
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
		
		try {
			new AgentRef(getAgentByAgentId(agentId));
			
			//mark this supplyChangeId as soap fetched
			SoapHandled handledEntry = new SoapHandled();
			handledEntry.agentId = agentId;
			// Type 2 pairs with the lookup in getAgentTonerChanges and the delete in
			// markAgentTonerChangeSoapUnhandled. The id is stored as the decimal string of the
			// int, which matches String.valueOf in both places.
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
		checkLicense(agentId, "");
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// falseString is the data store's own literal for false, so the filter matches how
			// that store writes booleans. Only orders not yet pushed are returned.
			TonerOrderList orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = " + handler.getStore().getDataStore().falseString, "", 0, 0);
			
			// markHandled runs before hidePackorders, so it receives the list exactly as the store
			// returned it.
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
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// Only changes that carry a date are read. Those already recorded as handled with type
			// 2 are dropped in the loop below.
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
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// This bound is inclusive, unlike getAgentOrdersSince and getAgentOrderRunsSince, so a
			// change stamped exactly at since is returned.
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
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// This filter has no contractType condition, so orders of every contract type within
			// the window are returned and, with markHandled, marked.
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
		checkLicense(agentId, "");
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// Strict bound: an order stamped exactly at since is not returned.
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
		checkLicense(agentId, deviceId);
		AgentRef agent = null;
		try {
			agent = new AgentRef(getAgentByAgentId(agentId));
			agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
			// The device is resolved while the agent's interface lock is held, so the lookup and
			// the order query run under the same lock.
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
}
