package components.server.backend.soap;

import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.statistics.TonerStatistics;
import components.base.exceptions.ExceptionUtils;
import components.base.log.LogManager;
import components.common.contacts.Contact;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.TonerChange;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerOrderList;
import components.core.history.HistoryList;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.Device;
import components.server.manager.ConfigManager;
import components.server.manager.StoreManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions {


	@Override
	public NetworkDevice getCustomerDeviceByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null && counter.tCounter != null)
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, counter.tCounter);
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

	@Override
	public NetworkDevice getCustomerDeviceBySerialNo(String customerNo, String serialNo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			NetworkDevice device = handler.getDeviceBySerialNo(serialNo);
			if (device == null) {
				throw new ServiceFault("200", "Device not found", "Unknown ServiceId: " + serialNo);
			}
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null && counter.tCounter != null)
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, counter.tCounter);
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

	@Override
	public NetworkDevice getCustomerDeviceByServiceId(String customerNo, String serviceId) throws ServiceFault{
		checkLicense(customerNo, serviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			NetworkDevice device = handler.getDeviceByServiceId(serviceId);
			if (device == null) {
				throw new ServiceFault("200", "Device not found", "Unknown ServiceId: " + serviceId + " Agent: " + agent.getAgent().agentId );
			}
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter != null && counter.tCounter != null)
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, counter.tCounter);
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
	
	@Override
	public List<Device> getCustomerDevices(String customerNo, boolean managed) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			Agent iagent = getAgentByCustomerNo(customerNo);
			List<Agent> agents = getLinkedAgents(iagent);
			List<Device> result = new ArrayList<Device>();
			for (Agent agent : agents) {
				IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
				DeviceList devices = null;
				if (managed) {
					devices = handler.getManagedDevices();
				} else {
					devices = handler.getUnmanagedDevices();
				}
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
	
	
	@Override
	public LocationList getCustomerLocations(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));		
			return agent.getAgent().getAgentHandler().getContactHandler().getLocations(); 
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}		
	}

	
	@Override
	public Contact getCustomerLocationByLocationId(String customerNo,
			String locationId) throws ServiceFault {
		checkLicense(customerNo, locationId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));		
			return agent.getAgent().getAgentHandler().getContactHandler().getLocations().getById(locationId); 
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}		
	}

	@Override
	public GroupList getCustomerDeviceGroups(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			return agent.getAgent().getAgentHandler().getDeviceHandler().getDeviceGroups();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}			
	}


	@Override
	public Contact getCustomerDeviceLocation(String customerNo, String deviceId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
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

	
	@Override
	public TonerOrder getCustomerOrderByOrderId(String customerNo, String orderId) throws ServiceFault {
		checkLicense(customerNo, orderId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrder order = handler.getTonerOrder(orderId);
			if (order == null) throw new ServiceFault("200", "Order not found", "Unknown OrderId: " + orderId + " Agent: " + agent.getAgent().agentId);
			if (isHidePackorders()) {
				hidePackorders(order);
			}
			logFetchedOrder(order, "Agent: " + agent.getAgent().agentId + " --> ERP fetching by getCustomerOrderByOrderId");
			return order;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}	
	}

	
	@Override
	public List<TonerOrderHistory> getCustomerOrderHistory(String customerNo, Date startDate, Date endDate) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerStatistics ts = new TonerStatistics(handler);
			HistoryList<TonerOrderHistory> res = ts.getTonerOrderHistory(getUser(), "", "", 0, 0, startDate, endDate, false, "");
			return res;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	
	@Override
	public List<OrderRun> getCustomerOrderRuns(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRunsTemp = new OrderRunList();
			OrderRunList orderRuns = new OrderRunList();
			handler.fillOrderRuns(orderRunsTemp, "", "", 0, 0);			
			for (OrderRun o : orderRunsTemp) {
				if (!StoreManager.getInstance().isSoapHandled(agent.getAgent().agentId, 1, o.orderRunId)) {
					orderRuns.add(o);
				}
			}
			return orderRuns;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public void markCustomerOrderRunSoapHandled(String customerNo, String orderRunId) throws ServiceFault {
		checkLicense(customerNo, orderRunId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			SoapHandled h = new SoapHandled();
			h.agentId = agent.getAgent().agentId;
			h.handledType = 1;
			h.handledId = orderRunId;
			h.updateHandledTimestamp();
			StoreManager.getInstance().persistSoapHandled(h);
			LogManager.logger.getLogOrder().info("Agent: " + agent.getAgent().agentId + " --> markSoapHandled OrderRunId: " + orderRunId);
			if (ConfigManager.getSoapInterfaceConfig().isForceSetHandledOnMarkRun()) {
				forceOrderRunErpFlagged(agent.getAgent(), orderRunId, "Handled by ERP: " + dateFormat.format(new Date()), true);
			}
			return;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public void markCustomerOrderRunSoapUnhandled(String customerNo, String orderRunId) throws ServiceFault {
		checkLicense(customerNo, orderRunId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			StoreManager.getInstance().deleteSoapHandledEntry(agent.getAgent().agentId, 1, orderRunId);
			LogManager.logger.getLogOrder().info("Agent: " + agent.getAgent().agentId + " --> markSoapUnHandled OrderRunId: " + orderRunId);
			return;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<OrderRun> getCustomerOrderRunsDays(String customerNo, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			String filter = String.format("(orderRunDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			handler.fillOrderRuns(orderRuns, filter, "", 0, 0);
			return orderRuns;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public List<OrderRun> getCustomerOrderRunsSince(String customerNo, Date since) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			OrderRunList orderRuns = new OrderRunList();
			String filter = String.format("(orderRunDate > '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
			handler.fillOrderRuns(orderRuns, filter, "", 0, 0);
			return orderRuns;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public List<TonerChange> getCustomerTonerChanges(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerChangeList changesTmp = handler.getTonerChanges("tonerChangeDate is not null", "", 0, 0);
			TonerChangeList changes = new TonerChangeList(null);
			for (TonerChange o : changesTmp) {
				if (!StoreManager.getInstance().isSoapHandled(agent.getAgent().agentId, 2, String.valueOf(o.tonerChangeId))) {
					changes.add(o);
				}
			}
			return changes;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public void markCustomerTonerChangeSoapHandled(String customerNo, int supplyChangeId) throws ServiceFault {
		checkLicense(customerNo, String.valueOf(supplyChangeId));
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			SoapHandled h = new SoapHandled();
			h.agentId = agent.getAgent().agentId;
			h.handledType = 2;
			h.handledId = String.valueOf(supplyChangeId);
			h.updateHandledTimestamp();
			StoreManager.getInstance().persistSoapHandled(h);
			return;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public List<TonerChange> getCustomerTonerChangesDays(String customerNo, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerChangeDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			TonerChangeList changes = handler.getTonerChanges(filter, "", 0, 0);
			return changes;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public List<TonerChange> getCustomerTonerChangesSince(String customerNo, Date since) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerChangeDate >= '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
			TonerChangeList changes = handler.getTonerChanges(filter, "", 0, 0);
			return changes;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	
	@Override
	public List<TonerOrder> getCustomerOrders(String customerNo, boolean markHandled) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrderList orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = " + handler.getStore().getDataStore().falseString, "", 0, 0);
			if (markHandled) {
				markHandled(agent.getAgent(), orders);
			}
			if (isHidePackorders()) {
				hidePackorders(orders);
			}
			logFetchedOrders(orders, "Agent: " + agent.getAgent().agentId + " --> ERP fetching by getCustomerOrders");
			return orders;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	
	@Override
	public List<TonerOrder> getCustomerOrdersDays(String customerNo, boolean markHandled, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			TonerOrderList orders = handler.getTonerOrders(filter, "", 0, 0);
			if (markHandled) {
				markHandled(agent.getAgent(), orders);
			}
			if (isHidePackorders()) {
				hidePackorders(orders);
			}
			logFetchedOrders(orders, "Agent: " + agent.getAgent().agentId + " --> ERP fetching by getCustomerOrdersDays");
			return orders;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	

}
