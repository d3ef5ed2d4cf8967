package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SOAP operations scoped to a customer number. Every method calls checkLicense before its try
 * block, so a fault thrown there reaches the caller without passing through SoapErrorHandler.
 * Inside the try, a ServiceFault is logged and rethrown unchanged, and any other exception is
 * logged and wrapped as fault "500".
 */
public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions{

	

	/**
	 * Sets the device's group. An empty or null groupId becomes "0", which skips the group lookup
	 * and is treated as "no group". The group check runs before the allowGroupAssign check, so an
	 * unknown group fails with "218" even when assignment is switched off.
	 */
	@Override
	public void assignCustomerDeviceGroupByDeviceId(String customerNo,
			String deviceId, String groupId) throws ServiceFault {
		
		
		checkLicense(customerNo, deviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			if (StringUtils.isNullOrEmpty(groupId)) groupId = "0";
			if(devices.getDeviceGroups().getById(groupId)==null && !groupId.equals("0")) {
				throw new ServiceFault("218","DeviceGroup not found", "Unknown groupId: " + groupId + " Agent: " + agent.getAgent().agentId);
			}
			
			// With group assignment disabled, the call returns without error and changes nothing.
			if(!ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
				return;
			}
			
			// Override allowed or no group assigned yet
			if(ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
				// Ids are compared case-insensitively, so a case-only difference counts as already
				// assigned and nothing is persisted. When override is off and the device already
				// has a group other than "0", the call also returns silently.
				if(groupId.equalsIgnoreCase(device.groupId)) return;
				device.groupId = groupId;				
				// The timestamp is updated before persistDevice so that the stored record carries
				// the change time.
				device.updateTimestamp();
				handler.persistDevice(device);
			}
			
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }
		}

	/**
	 * Same rules as assignCustomerDeviceGroupByDeviceId, but the device is resolved by serial
	 * number.
	 */
	@Override
	public void assignCustomerDeviceGroupBySerialNo(String customerNo,
			String serialNo, String groupId) throws ServiceFault {
		
		
		checkLicense(customerNo, serialNo);
			
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			if (StringUtils.isNullOrEmpty(groupId)) groupId = "0";
			if(devices.getDeviceGroups().getById(groupId)==null && !groupId.equals("0")) {
				throw new ServiceFault("218","DeviceGroup not found", "Unknown groupId: " + groupId + " Agent: " + agent.getAgent().agentId);
			}
			
			if(!ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
				return;
			}
			
			// Override allowed or no group assigned yet
			if(ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
				if(groupId.equalsIgnoreCase(device.groupId)) return;
				device.groupId = groupId;				
				device.updateTimestamp();
				handler.persistDevice(device);
			}
			
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		 }
	}

	/**
	 * Sets the device's location (contactId). An empty or null locationId becomes "-1", which
	 * skips the lookup and is treated as "no location". Unlike the group methods, the
	 * allowLocationAssign check comes first, so with assignment off even an unknown location
	 * returns silently instead of raising "219".
	 */
	@Override
	public void assignCustomerLocationByDeviceId(String customerNo,
			String deviceId, String locationId) throws ServiceFault {
		
		
		checkLicense(customerNo, deviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IContactHandler contacts = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			if (StringUtils.isNullOrEmpty(locationId)) locationId = "-1";
			
			DeviceGroup group;
			
			if(!ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
				return;
			}
			
			if(contacts.getLocations().getById(locationId)==null && !locationId.equals("-1")) {
				throw new ServiceFault("219","Location not found", "Unknown locationId: " + locationId + " Agent: " + agent.getAgent().agentId);				
			}
			
			// Location already assigned
			if(locationId.equalsIgnoreCase(device.contactId)) return;
	
			// Override allowed or Location not assigned
			if(ConfigManager.getSoapInterfaceConfig().isAllowLocationOverride() || device.contactId.equals("-1")) {				
				// The group update below happens only after a location change is accepted. When
				// the location is unchanged, the earlier return skips both updates.
				device.contactId = locationId;
				
				// Assign group by location
				if(this.getClass().getSimpleName().equals("Success")){
					
					// Group-by-location also obeys the group assign flag, so disabling group
					// assignment keeps the location update but leaves the group as it is.
					if(ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
						
						// This reduces to allowGroupOverride || groupId "0": an existing group is
						// replaced only when override is allowed. If no group is mapped to the
						// location, the current group stays.
						if((!ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() && device.groupId.equals("0")) || ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride()) {
		
							 group = devices.getDeviceGroups().getByLocationId(locationId);
							if(group!=null) device.groupId = group.groupId;
							
						}
					}
				}				
				device.updateTimestamp();
				handler.persistDevice(device);		
				
			}
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		 }
		
	}

	/**
	 * Same rules as assignCustomerLocationByDeviceId, but the device is resolved by serial number.
	 * The "219" detail here omits the agent id.
	 */
	@Override
	public void assignCustomerLocationBySerialNo(String customerNo,
			String serialNo, String locationId) throws ServiceFault {
		
		
		checkLicense(customerNo, serialNo);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IContactHandler contacts = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			if (StringUtils.isNullOrEmpty(locationId)) locationId = "-1";
			
			DeviceGroup group;
			
			if(!ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
				return;
			}
			
			if(contacts.getLocations().getById(locationId)==null && !locationId.equals("-1")) {
				throw new ServiceFault("219","Location not found", "Unknown locationId: " + locationId);				
			}
			
			// Location already assigned
			if(locationId.equalsIgnoreCase(device.contactId)) return;
	
			// Override allowed or Location not assigned
			if(ConfigManager.getSoapInterfaceConfig().isAllowLocationOverride() || device.contactId.equals("-1")) {				
				device.contactId = locationId;
				
				// Assign group by location
				if(this.getClass().getSimpleName().equals("Success")) {
					if(ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {		
						
						if((!ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() && device.groupId.equals("0")) || ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride()) {				
				
							 group = devices.getDeviceGroups().getByLocationId(locationId);
							if(group!=null) device.groupId = group.groupId;
							
						}
					}
				}
				device.updateTimestamp();
				handler.persistDevice(device);		
				
			}
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		 }
		
	}
		
	
	@Override
	public Agent getCustomerAgent(String customerNo) throws ServiceFault {
		// No device is involved, so the license is checked with an empty second argument.
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			return agent.getAgent();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		 }
	}

	@Override
	public List<Agent> getLinkedCustomerAgents(String customerNo) throws ServiceFault {
	
		// No device is involved, so the license is checked with an empty second argument.
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			return  getLinkedAgents(agent.getAgent());
						
			
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		 }

	}

	
	/**
	 * Fails with "303" when the device has no printDevice, even if the device itself exists.
	 */
	@Override
	public  List<DeviceAlert> getCustomerAlertsByDeviceId(String customerNo, String deviceId)
			throws ServiceFault {
		
		checkLicense(customerNo, deviceId);
		
		try {
			 
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			if(device.printDevice==null) {
				throw new ServiceFault("303","Device: " + deviceId, "No Alerts available Agent: " + agent.getAgent().agentId);
			}
			
			List<DeviceAlert> result = new ArrayList<DeviceAlert>();
			DeviceAlert a;
			for (DeviceAlert alert : device.printDevice.alerts) {
				// Each alert is copied into a freshly constructed DeviceAlert, so the returned
				// list holds new objects rather than the entries of device.printDevice.alerts.
				a = new DeviceAlert(null);
				BeanUtils.copyObject(alert, a, true);
				result.add(a);
				
			}
			return result;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }
			
		}

	/**
	 * Unlike the other alert lookups, this one reads alerts for the device from the agent's store,
	 * filtered by recordTimestamp. It does not use printDevice.alerts, but it still requires
	 * printDevice to be non-null and raises "303" otherwise.
	 */
	@Override
	public  List<DeviceAlert> getCustomerAlertsByDeviceIdDays(String customerNo, String deviceId, int days)
			throws ServiceFault {
		
		checkLicense(customerNo, deviceId);
		
		try {
			 
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			if(device.printDevice==null) {
				throw new ServiceFault("303","Device: " + deviceId, "No Alerts available Agent: " + agent.getAgent().agentId);
			}
			
			// The cutoff string comes from the store itself (getStore()), so its format matches
			// what the filter compares against.
			String filter = String.format("(recordTimestamp >= '%s')",daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			List<DeviceAlert> result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getAlerts(device, filter,"",0,0);
			
			return result;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }
			
		}

	
	/**
	 * Same as getCustomerAlertsByDeviceId, but the device is resolved by serial number. The fault
	 * detail carries the serial number.
	 */
	@Override
	public List<DeviceAlert> getCustomerAlertsBySerialNo(String customerNo,	String serialNo) throws ServiceFault {
		
		checkLicense(customerNo, serialNo);
		
		try {
			 
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			if(device.printDevice==null) {
				throw new ServiceFault("303","Device: " + serialNo, "No Alerts available Agent: " + agent.getAgent().agentId);
			}
			
			List<DeviceAlert> result = new ArrayList<DeviceAlert>();
			DeviceAlert a;
			for (DeviceAlert alert : device.printDevice.alerts) {
				a = new DeviceAlert(null);
				BeanUtils.copyObject(alert, a, true);
				result.add(a);				
			}
			return result;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }		
	}

	/**
	 * Same as getCustomerAlertsByDeviceId, but the device is resolved by service id.
	 */
	@Override
	public List<DeviceAlert> getCustomerAlertsByServiceId(String customerNo, String serviceId) throws ServiceFault {
		
		checkLicense(customerNo, serviceId);
		
		try {
			 
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			if(device.printDevice==null) {
				throw new ServiceFault("303","Device: " + serviceId, "No Alerts available Agent: " + agent.getAgent().agentId);
			}
			
			List<DeviceAlert> result = new ArrayList<DeviceAlert>();
			DeviceAlert a;
			for (DeviceAlert alert : device.printDevice.alerts) {
				a = new DeviceAlert(null);
				BeanUtils.copyObject(alert, a, true);
				result.add(a);				
			}
			return result;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }		
	}


	/**
	 * Looks the counter up directly in the store, not through a device. The numeric id is passed
	 * to checkLicense as its decimal string, for example 42 becomes "42". An unknown id raises
	 * "310".
	 */
	@Override
	public PrintCounter getCustomerCounterByCounterId(String customerNo, int counterId) throws ServiceFault {
		
		checkLicense(customerNo, String.valueOf(counterId));
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			PrintCounter counter = handler.getStore().getPrintCounter(counterId, true,true);
			
			if(counter==null) {
				throw new ServiceFault("310","CounterId: " + counterId, "No Printcounter available Agent: " + agent.getAgent().agentId);
			}

			return counter;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

	
	/**
	 * Returns the device's max counter, with tCounters filled from the agent's TCounter names when
	 * a tCounter row is present. Raises "300" when the device has no counter.
	 */
	@Override
	public PrintCounter getCustomerCounterByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		
		checkLicense(customerNo, deviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			
			if(counter==null) {
				throw new ServiceFault("300","Device: " + deviceId, "No Counters available Agent: " + agent.getAgent().agentId);
			}
			
			TCounterRow row = counter.tCounter;
			// Without a tCounter row, tCounters is left as getMaxCounter returned it.
			if(row!=null) {
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);				
			}

			return counter;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

	/**
	 * Same as getCustomerCounterByDeviceId, but the device is resolved by serial number.
	 */
	@Override
	public PrintCounter getCustomerCounterBySerialNo(String customerNo,	String serialNo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			
			if(counter==null) {
				throw new ServiceFault("300","Device: " + serialNo, "No Counters available Agent: " + agent.getAgent().agentId);
			}
			
			TCounterRow row = counter.tCounter;
			if(row!=null) {
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);				
			}

			return counter;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

	/**
	 * Same as getCustomerCounterByDeviceId, but the device is resolved by service id.
	 */
	@Override
	public PrintCounter getCustomerCounterByServiceId(String customerNo, String serviceId) throws ServiceFault {
		checkLicense(customerNo, serviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			
			if(counter==null) {
				throw new ServiceFault("300","Device: " + serviceId, "No Counters available Agent: " + agent.getAgent().agentId);
			}
			
			TCounterRow row = counter.tCounter;
			if(row!=null) {
				counter.tCounters = agent.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, row);				
			}

			return counter;
		
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

	/**
	 * Returns stored counters of counterType 0 whose counterDate falls between startDate and
	 * endDate, with both ends included.
	 */
	@Override
	public List<PrintCounter> getCustomerCounterHistoryByDeviceId(
			String customerNo, String deviceId, Date startDate, Date endDate) throws ServiceFault {
		

		checkLicense(customerNo, deviceId);
		
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			// Both dates are formatted with the store's own timestampFormat, so the string
			// comparison in the filter matches the stored values. A null startDate or endDate
			// throws in format and comes back as fault "500".
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", 
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(startDate),
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(endDate));
					
			counterList =  store.getPrintCounters(device, filter, "counterId",0,0);
			
			return counterList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

	

	/**
	 * Same as getCustomerCounterHistoryByDeviceId, but the device is resolved by serial number.
	 */
	@Override
	public List<PrintCounter> getCustomerCounterHistoryBySerialNo(
			String customerNo, String serialNo, Date startDate, Date endDate) throws ServiceFault {
		

		checkLicense(customerNo, serialNo);
		
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", 
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(startDate),
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(endDate));
					
			counterList =  store.getPrintCounters(device, filter, "counterId",0,0);
			
			return counterList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }		
	}
	

	/**
	 * Same as getCustomerCounterHistoryByDeviceId, but the device is resolved by service id.
	 */
	@Override
	public List<PrintCounter> getCustomerCounterHistoryByServiceId(
			String customerNo, String serviceId, Date startDate, Date endDate) throws ServiceFault {
		

		checkLicense(customerNo, serviceId);
		
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", 
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(startDate),
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(endDate));
					
			counterList =  store.getPrintCounters(device, filter, "counterId",0,0);
			
			return counterList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }	
	}

}
