/*
 * Exposes customer-scoped operations over SOAP. Each public operation resolves the agent for a
 * customer number, finds a device, order, ticket, toner or configuration object in that agent's
 * handlers, and either returns it or changes and persists it. Nearly every method follows the same
 * sequence: checkLicense outside the try block, then getAgentByCustomerNo wrapped in an AgentRef,
 * then a lookup through AgentManager or the agent's own handlers, and for writes updateTimestamp
 * followed by a persist call on a store handler. Several writes are gated by flags from
 * ConfigManager.getSoapInterfaceConfig() and return silently when a flag is off. Order reads build
 * SQL-like filter strings for the store, and SoapHandled entries of type 1 (order runs) and type 2
 * (toner changes) record what the caller has already processed.
 */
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
import components.agent.history.TonerOrderHistory;
import components.agent.statistics.TonerStatistics;
import components.base.log.LogManager;
import components.common.contacts.Contact;
import components.core.contacts.LocationList;
import components.core.device.OrderRun;
import components.core.device.TonerChange;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerOrderList;
import components.core.history.HistoryList;
import components.server.backend.soap.objects.Device;
import components.server.manager.StoreManager;
import components.common.enums.TonerColors;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.list.SupplyPartList;
import components.core.device.tickets.Ticket;
import java.sql.Timestamp;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.FetchTypes;
import components.server.backend.soap.objects.DeviceNotifications;
import components.core.contacts.RecipientGroup;
import components.core.device.SupplyPart;
import components.common.changedItems.ChangedItem;
import components.common.enums.FillingTypes;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.server.manager.ContactManager;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

/**
 * Declares no fields of its own. Helpers such as checkLicense, getAgentByCustomerNo, the
 * getAgentAndDeviceBy lookups, markHandled, hidePackorders, logFetchedOrders and dateFormat are
 * not defined here, so they are inherited through BaseFunctions.
 */
public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions{

	

	/**
	 * Moves a device, found by deviceId, into a device group. An empty or null groupId becomes
	 * "0", which is accepted without a lookup and is the no-group value. Any other id must exist
	 * in the agent's device groups, or fault 218 is raised. This validation comes before the
	 * isAllowGroupAssign check, so an unknown group still faults even when group assignment is
	 * switched off.
	 */
	@Override
	public void assignCustomerDeviceGroupByDeviceId(String customerNo,
			String deviceId, String groupId) throws ServiceFault {
		
		
		// checkLicense sits outside the try, so a fault it throws reaches the caller without
		// passing through SoapErrorHandler in this method.
		checkLicense(customerNo, deviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			// Store handler 1L is where the changed device is persisted. The device handler
			// supplies the group list used only for validating groupId.
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			// Normalizing before the lookup lets the equals and equalsIgnoreCase calls below run
			// on a non-null value, even when the caller sent nothing.
			if (StringUtils.isNullOrEmpty(groupId)) groupId = "0";
			if(devices.getDeviceGroups().getById(groupId)==null && !groupId.equals("0")) {
				throw new ServiceFault("218","DeviceGroup not found", "Unknown groupId: " + groupId + " Agent: " + agent.getAgent().agentId);
			}
			
			// With assignment disabled the caller gets a normal return and nothing is stored, so a
			// disabled flag cannot be told apart from success.
			if(!ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
				return;
			}
			
			// Override allowed or no group assigned yet
			if(ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() || device.groupId.equalsIgnoreCase("0")) {
				// A case-insensitive match with the current group ends the call without touching
				// the timestamp or the store. Example: current group "0", override off, request
				// "5" passes the gate and is persisted. Current "7", override off, request "5"
				// leaves the device unchanged and returns without a fault.
				if(groupId.equalsIgnoreCase(device.groupId)) return;
				device.groupId = groupId;				
				device.updateTimestamp();
				handler.persistDevice(device);
			}
			
		} catch (ServiceFault e) {
			// Faults raised on purpose above, such as 218, are reported to SoapErrorHandler and
			// rethrown unchanged, so the caller sees their own code and text.
			SoapErrorHandler.handleException(e);
			throw e;
		}
		 catch (Exception e) {
				// Any other exception, for instance a NullPointerException from a missing field,
				// is reported and replaced by a code 500 fault whose detail is
				// ExceptionUtils.getFullMessage of the original.
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			 }
		}

	/**
	 * Serial-number twin of the deviceId group assignment, with the device resolved through
	 * getAgentAndDeviceBySerialNo. The "0" normalization, the 218 fault, the assign and override
	 * flags and the no-op on an unchanged group all work the same way.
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
			// Empty or null groupId means "no group" and skips the existence check on the next
			// line.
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
	 * Assigns a location contact to a device found by deviceId, and in one case also moves it into
	 * the device group tied to that location. An empty locationId becomes "-1", the unassigned
	 * value, which is accepted without a lookup. Unlike the group variant, the
	 * isAllowLocationAssign check comes before validation, so with assignment off an unknown
	 * location returns silently instead of raising fault 219.
	 */
	@Override
	public void assignCustomerLocationByDeviceId(String customerNo,
			String deviceId, String locationId) throws ServiceFault {
		
		
		checkLicense(customerNo, deviceId);
		
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// Contacts provide the location list for validation. Devices provide the groups
			// searched by location further down.
			IContactHandler contacts = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId);
			IDeviceHandler devices = AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId);
			if (StringUtils.isNullOrEmpty(locationId)) locationId = "-1";
			
			// Assigned only in the group-by-location branch below.
			DeviceGroup group;
			
			if(!ConfigManager.getSoapInterfaceConfig().isAllowLocationAssign()) {
				return;
			}
			
			// Fault 219 names the unknown id and the agent. "-1" never reaches getById's result
			// check because the second operand exempts it.
			if(contacts.getLocations().getById(locationId)==null && !locationId.equals("-1")) {
				throw new ServiceFault("219","Location not found", "Unknown locationId: " + locationId + " Agent: " + agent.getAgent().agentId);				
			}
			
			// Location already assigned
			if(locationId.equalsIgnoreCase(device.contactId)) return;
	
			// Override allowed or Location not assigned
			if(ConfigManager.getSoapInterfaceConfig().isAllowLocationOverride() || device.contactId.equals("-1")) {				
				// contactId holds the location id, and the persist below stores this change.
				// Example: contactId "-1", override off, locationId "12" passes the gate and is
				// written. contactId "4" with override off skips the whole block without a fault.
				device.contactId = locationId;
				
				// Assign group by location
				if(this.getClass().getSimpleName().equals("Success")){
					
					// This block is reached only when the runtime class's simple name is
					// "Success", so on an instance whose class is CustomerFunctions the group is
					// not changed by this method. Within it, group assignment must also be
					// enabled.
					if(ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {
						
						// The condition reduces to "override allowed, or device still in group 0".
						// With override on, the first operand no longer matters. With override
						// off, only an ungrouped device qualifies.
						if((!ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride() && device.groupId.equals("0")) || ConfigManager.getSoapInterfaceConfig().isAllowGroupOverride()) {
		
							 // getByLocationId may find no group. In that case the device keeps
							 // its current group and only the location change is stored.
							 group = devices.getDeviceGroups().getByLocationId(locationId);
							if(group!=null) device.groupId = group.groupId;
							
						}
					}
				}				
				// One persist covers both the location and any group change, so the two are
				// written together.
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
	 * Serial-number twin of the deviceId location assignment. The device is resolved through
	 * getAgentAndDeviceBySerialNo, and the 219 detail text leaves out the agent id.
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
			// "-1" is the unassigned location, both as input default and as the value compared
			// against the device below.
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
				// Location and, in the "Success" branch, the group are set in memory first, then
				// stored in one persist.
				device.contactId = locationId;
				
				// Assign group by location
				if(this.getClass().getSimpleName().equals("Success")) {
					if(ConfigManager.getSoapInterfaceConfig().isAllowGroupAssign()) {		
						
						// Same reduced rule: override on, or device group still "0".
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
	 * Returns the Agent record behind a customer number. getAgentByCustomerNo does the resolution,
	 * and any fault it raises is passed through unchanged. checkLicense gets an empty string
	 * because no object id is involved.
	 */
	@Override
	public Agent getCustomerAgent(String customerNo) throws ServiceFault {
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

	/**
	 * Returns the agents that getLinkedAgents links to the customer's agent. getCustomerDevices
	 * walks the same list to collect devices.
	 */
	@Override
	public List<Agent> getLinkedCustomerAgents(String customerNo) throws ServiceFault {
	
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
	 * Returns the device's current alerts from its in-memory printDevice, not from the store. A
	 * device without printDevice yields fault 303. Each alert is passed through
	 * BeanUtils.copyObject into a fresh DeviceAlert built with a null argument, and those fresh
	 * objects fill the result, so the returned list is not the device's own alerts list.
	 */
	@Override
	public  List<DeviceAlert> getCustomerAlertsByDeviceId(String customerNo, String deviceId)
			throws ServiceFault {
		
		checkLicense(customerNo, deviceId);
		
		try {
			 
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			// Fault 303 is used whenever the device has no printDevice, since the alerts live
			// there.
			if(device.printDevice==null) {
				throw new ServiceFault("303","Device: " + deviceId, "No Alerts available Agent: " + agent.getAgent().agentId);
			}
			
			List<DeviceAlert> result = new ArrayList<DeviceAlert>();
			DeviceAlert a;
			// Iteration keeps the device's order. An empty alerts list gives an empty result, not
			// a fault.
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
	 * Reads one device's alerts from the store instead of memory, limited to records whose
	 * recordTimestamp is at or after a cutoff that daysToTimestampString derives from days. The
	 * printDevice check still applies even though the list comes from the store, so a device
	 * without it faults with 303.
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
			
			// The cutoff is rendered for this agent's store and placed inside a quoted bound,
			// giving "(recordTimestamp >= '<cutoff>')". The comparison is inclusive.
			String filter = String.format("(recordTimestamp >= '%s')",daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
			// The store's list is returned as delivered. The empty sort string and the two zeros
			// are passed through unchanged.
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
	 * Serial-number variant of the in-memory alert read: the same 303 fault for a device without
	 * printDevice and the same copy of each alert into a new DeviceAlert.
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
			// Each copy is independent of the loop variable, so later entries do not overwrite
			// earlier ones in the result.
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
	 * Same in-memory alert read, with the device resolved by serviceId through
	 * getAgentAndDeviceByServiceId. The serviceId is also what checkLicense receives.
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
	 * Fetches one counter by its numeric id straight from the agent's store, without going through
	 * a device. A null result becomes fault 310. The two true flags passed to getPrintCounter are
	 * passed on unchanged.
	 */
	@Override
	public PrintCounter getCustomerCounterByCounterId(String customerNo, int counterId) throws ServiceFault {
		
		// The int id is converted to text only because checkLicense takes strings.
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
	 * Returns the device's highest counter, picked by getMaxCounter from printDevice.counters, and
	 * faults with 300 when there is none. If that counter has a tCounter row, its tCounters field
	 * is filled by getVerticalValues from the agent's TCounter name table. The counter is changed
	 * in place before it is returned.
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
			
			// With no tCounter row, tCounters is left as the counter already had it.
			TCounterRow row = counter.tCounter;
			if(row!=null) {
				// getVerticalValues receives both the counter and its row, and the names come from
				// the agent's own device handler.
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
	 * Serial-number variant of the max-counter read, with the same 300 fault and the same
	 * tCounters enrichment.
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
	 * ServiceId variant of the max-counter read. The fault detail names the serviceId.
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
	 * Returns one device's counters whose counterDate lies in the closed range from startDate to
	 * endDate, read from the store and sorted by counterId. Only rows with counterType 0 are
	 * included, and both bounds are inclusive.
	 */
	@Override
	public List<PrintCounter> getCustomerCounterHistoryByDeviceId(
			String customerNo, String deviceId, Date startDate, Date endDate) throws ServiceFault {
		

		checkLicense(customerNo, deviceId);
		
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			// Resolving the device first means an unknown deviceId faults before any store query
			// runs.
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			
			// Both dates are rendered with the store's own timestampFormat, so the quoted literals
			// use the same format the store expects. A null startDate or endDate throws inside
			// format and ends as a 500 fault.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", 
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(startDate),
					new SimpleDateFormat(store.getStore().getDataStore().timestampFormat).format(endDate));
					
			// getPrintCounters receives the device, the filter and "counterId" as sort key. Its
			// result replaces the empty list created above.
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
	 * Serial-number variant of the counter history. Range, counterType 0 and sort order are the
	 * same.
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
	 * ServiceId variant of the counter history. Range, counterType 0 and sort order are the same.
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




	/**
	 * Returns the device for a deviceId after enriching its max counter with tCounters, when both
	 * the counter and its tCounter row exist. cleanDeviceMibData then runs on it with both flags
	 * true before it is returned.
	 */
	@Override
	public NetworkDevice getCustomerDeviceByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			// Both the counter and its row must be non-null. Otherwise the device is returned
			// without tCounters being set.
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

	/**
	 * Looks the device up directly in the device handler by serial number instead of through the
	 * shared helper, and raises fault 200 itself when none is found.
	 */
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
			// Runs with the same flags as the other single-device reads.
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
	 * Looks the device up directly in the device handler by serviceId and raises fault 200 with
	 * the agent id when none is found. The rest matches the deviceId variant.
	 */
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
	
	/**
	 * Lists devices across the customer's agent and every agent linked to it, taking each agent's
	 * managed or unmanaged list according to the flag. Each device goes through cleanDeviceMibData
	 * with both flags false and is wrapped in a Device with that agent's customer, so entries from
	 * different linked agents each carry their own customer.
	 */
	@Override
	public List<Device> getCustomerDevices(String customerNo, boolean managed) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			// The raw Agent is used here instead of an AgentRef because the work loops over the
			// linked agents.
			Agent iagent = getAgentByCustomerNo(customerNo);
			List<Agent> agents = getLinkedAgents(iagent);
			List<Device> result = new ArrayList<Device>();
			for (Agent agent : agents) {
				IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
				DeviceList devices = null;
				// The flag picks one list per agent, so managed and unmanaged devices are never
				// mixed in one response.
				if (managed) {
					devices = handler.getManagedDevices();
				} else {
					devices = handler.getUnmanagedDevices();
				}
				for (NetworkDevice device : devices) {
					// Both flags false here, whereas single-device reads pass true and true.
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
	 * Returns the agent's whole location list from its contact handler, without filtering.
	 */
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

	
	/**
	 * Returns getById's result directly. No not-found fault is raised here, unlike most lookups in
	 * this class.
	 */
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

	/**
	 * Returns the device group list held by the agent's device handler, the same list group
	 * assignment validates against.
	 */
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


	/**
	 * Resolves the device by deviceId and returns whatever its getContact yields. There is no
	 * separate not-found check for the contact.
	 */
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

	
	/**
	 * Fetches one toner order by id from store 1L and faults with 200 when it is absent. When
	 * isHidePackorders is on, hidePackorders is applied before logFetchedOrder records the fetch,
	 * so the log sees the order as the caller receives it.
	 */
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

	
	/**
	 * Builds a TonerStatistics over the agent's store handler and asks it for order history
	 * between the two dates for getUser(). The empty strings, zeros and false are passed through
	 * unchanged.
	 */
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
	
	
	/**
	 * Returns the agent's order runs minus those already recorded as SOAP-handled. fillOrderRuns
	 * fills a temporary list, and a run is kept only when StoreManager.isSoapHandled finds no
	 * entry for this agent, type 1 and its orderRunId. Type 1 is the value
	 * markCustomerOrderRunSoapHandled writes, so a run drops out of this list once marked and
	 * comes back after markCustomerOrderRunSoapUnhandled.
	 */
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
				// One isSoapHandled call per run. With no runs the result is simply empty.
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

	
	/**
	 * Records an order run as handled by writing a SoapHandled entry with type 1, the agent id and
	 * the run id, stamped through updateHandledTimestamp. Nothing checks that the run exists, so
	 * any id string is stored.
	 */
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
			// The marking is written to the order log with the agent and run id.
			LogManager.logger.getLogOrder().info("Agent: " + agent.getAgent().agentId + " --> markSoapHandled OrderRunId: " + orderRunId);
			// With isForceSetHandledOnMarkRun on, forceOrderRunErpFlagged is also called for the
			// run. Its remark uses the inherited dateFormat applied to the current time, and the
			// true flag is passed through unchanged.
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

	
	/**
	 * Deletes the type 1 SoapHandled entry for this run, which puts the run back into
	 * getCustomerOrderRuns. It is logged on the order log like the marking call.
	 */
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

	/**
	 * Returns runs with orderRunDate at or after the cutoff from daysToTimestampString. Unlike
	 * getCustomerOrderRuns, runs already marked SOAP-handled are not dropped.
	 */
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

	
	/**
	 * Returns runs strictly after since: this bound is exclusive, while the toner change variant
	 * uses >=. dateToTimestampString receives false as its third argument, passed through
	 * unchanged.
	 */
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

	
	/**
	 * Returns toner changes that have a tonerChangeDate and no type 2 SoapHandled entry for this
	 * agent. Type 2 is what markCustomerTonerChangeSoapHandled writes.
	 */
	@Override
	public List<TonerChange> getCustomerTonerChanges(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// The filter keeps only changes whose date is set. Rows without one never appear in
			// this list.
			TonerChangeList changesTmp = handler.getTonerChanges("tonerChangeDate is not null", "", 0, 0);
			TonerChangeList changes = new TonerChangeList(null);
			for (TonerChange o : changesTmp) {
				// The numeric tonerChangeId is converted to text because handled ids are stored as
				// strings.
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

	/**
	 * Writes a type 2 SoapHandled entry for a toner change id. The int is converted to a string to
	 * match the lookup in getCustomerTonerChanges. Nothing checks that the change exists.
	 */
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

	/**
	 * Store query for toner changes at or after the days cutoff. SoapHandled entries are not
	 * consulted, so already handled changes come back too.
	 */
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

	
	/**
	 * Same as the days variant but with the cutoff taken from since. The bound is inclusive (>=),
	 * unlike the order run and order "Since" reads, which use >.
	 */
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
	
	
	/**
	 * Returns orders not yet pushed, leaving out contract types 5 and 6. The pushed column is
	 * compared with the data store's falseString, so the literal matches what that store uses for
	 * false. With markHandled set, markHandled runs on the full list, then hidePackorders, then
	 * logFetchedOrders records the fetch.
	 */
	@Override
	public List<TonerOrder> getCustomerOrders(String customerNo, boolean markHandled) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// falseString is appended without quotes. It comes from the data store configuration,
			// not from the caller.
			TonerOrderList orders = handler.getTonerOrders("contractType <> 5 AND contractType <> 6 AND tonerOrderPushed = " + handler.getStore().getDataStore().falseString, "", 0, 0);
			// Marking happens before hiding, so it covers every fetched order, including any that
			// hidePackorders later changes.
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

	
	/**
	 * Selects by tonerOrderDate at or after the days cutoff instead of the pushed flag, so orders
	 * already pushed are returned again. Contract types 5 and 6 are still left out.
	 */
	@Override
	public List<TonerOrder> getCustomerOrdersDays(String customerNo, boolean markHandled, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// The days cutoff comes from the store reached through the agent handler, which is
			// store 1L like the handler used for the query.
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

    // Unlike the no-date variant, the date bound replaces the pushed flag, so pushed orders are
    // included. The bound is exclusive and matches only orders strictly after since.
    TonerOrderList tl;

    checkLicense(customerNo, "");

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // dateToTimestampString renders since for this agent's store. Its false argument is passed
      // through unchanged.
      String filter = String
      .format(
          "contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')",
          dateToTimestampString(agent.getAgent().getAgentHandler()
              .getStoreHandler(1L).getStore(), since, false));
      tl = handler.getTonerOrders(filter, "", 0, 0);

      // The order is mark, then hide, then log, the same as in the other order reads.
      if (markHandled) {
        markHandled(agent.getAgent(), tl);
      }
      if (isHidePackorders()) {
        hidePackorders(tl);
      }
      logFetchedOrders(tl, "Agent: " + agent.getAgent().agentId +
          " --> ERP fetching by getCustomerOrdersSince");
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

    // Uses the same unpushed filter as getCustomerOrders, but through the getTonerOrders overload
    // that takes the resolved device.
    TonerOrderList tl;

    checkLicense(customerNo, deviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      // Resolving the device first means an unknown deviceId faults before any order query.
      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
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

    // Device-scoped days window. As with getCustomerOrdersDays, pushed orders are not excluded.
    TonerOrderList tl;

    checkLicense(customerNo, deviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // The inclusive bound (>=) matches getCustomerOrdersDays. The Since variants use > instead.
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

    // Device-scoped read with the exclusive since bound. Pushed orders are included.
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

      // The overload with the device scopes the query. The mark, hide and log order follows below.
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
    // Starts as null, but each branch below assigns it before use.
    TonerOrderList tl = null;

    // The run id is what checkLicense sees. An empty id still reaches the query branch below.
    checkLicense(customerNo, orderRunId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

      // An empty or null run id selects orders with no run at all (orderRunId is NULL) instead of
      // faulting.
      if (StringUtils.isNullOrEmpty(orderRunId)) {
        tl = handler.getTonerOrders(
            "contractType <> 5 AND contractType <> 6 " +
                "AND orderRunId is NULL", "", 0, 0);
      } else {
        // Single quotes are doubled to stay inside the SQL literal. Example: a run id A'B becomes
        // orderRunId = 'A''B'.
        tl = handler.getTonerOrders(
            "contractType <> 5 AND contractType <> 6 AND orderRunId = '"
            + orderRunId.replace("'", "''") + "'", "", 0, 0);
      }
      // This read has no markHandled option. It only hides and logs.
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

    // Serial-number variant of the unpushed order read.
    TonerOrderList tl;

    checkLicense(customerNo, serialNo);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // Only the managed device list is searched, so a device that is not managed faults with 200
      // here.
      NetworkDevice d = AgentManager.getInstance()
      .getDeviceHandler(agent.getAgent().agentId)
      .getManagedDevices().getBySerialNo(serialNo);
      if (d == null) {
        throw new ServiceFault("200", "Device not found", "Unknown SerialNo: "
            + serialNo);
      }
      // Same unpushed filter with contract types 5 and 6 excluded, scoped to the found device.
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

    // ServiceId variant of the unpushed order read.
    TonerOrderList tl;

    checkLicense(customerNo, serviceId);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);
      // As in the serial-number variant, only managed devices are searched. A miss is fault 200.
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
    // The model string is what checkLicense receives as its id argument.
    checkLicense(customerNo, model);

    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      // If either filter is non-empty, getByManufacturerModel is called with both values as given,
      // one of which may be empty or null. With neither, the whole part list is returned.
      if (!StringUtils.isNullOrEmpty(manufacturer) ||
          !StringUtils.isNullOrEmpty(model)) {
        return agent.getAgent().getAgentHandler().getDeviceHandler()
        .getSupplyParts().getByManufacturerModel(manufacturer, model);
      } else {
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
    // The day count is converted to text only for checkLicense.
    checkLicense(customerNo, String.valueOf(days));

    try {
      List<Ticket> result;

      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      // Tickets whose ticketDate is at or after the days cutoff. The comparison is inclusive.
      String filter =
          String.format("(ticketDate >= '%s')",
              daysToTimestampString(agent.getAgent().getAgentHandler()
                  .getStoreHandler(1L).getStore(), days));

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

      // Returns the store's result directly. No not-found fault is raised here.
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

      // getAgentAndTicketByTicketId resolves the ticket for this agent. Its faults pass through
      // the catch below unchanged.
      Ticket ticket = getAgentAndTicketByTicketId(agent, ticketId);

      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

      // ticketClosed is a Boolean that unboxes here, so null ends as a 500 fault through the
      // generic catch. Closing stamps the current time, and reopening clears the date, so the
      // closed date always follows the flag.
      if (ticketClosed) {
        ticket.ticketClosed = true;
        ticket.ticketClosedDate = new Timestamp(new Date().getTime());
      } else {
        ticket.ticketClosed = false;
        ticket.ticketClosedDate = null;
      }

      // serviceStatus is written whatever its value, including null or empty.
      ticket.ticketServiceStatus = serviceStatus;

      ticket.updateTimestamp();
      // The false argument to persistTicket is passed through unchanged.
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
    // The license check uses the deviceId. The color is validated later, inside the try.
    checkLicense(customerNo, deviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      // A missing printDevice and a missing level share fault 302.
      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // Color matching ignores case because the input is lowercased before TonerColors.get. A null
      // color throws here and ends as a 500 fault. Example: "Cyan" becomes "cyan" and is looked
      // up. A name the enum does not know maps to unknownColor and fault 400.
      TonerColors c = TonerColors.get(color.toLowerCase());
      if (c == TonerColors.unknownColor) {
        throw new ServiceFault("400", "Color: " + color,
            "Invalid Toner Color Agent: " + agent.getAgent().agentId);
      }
      // getByColor takes the enum's numeric value. A device with no toner of that color gives 401.
      Toner t = d.printDevice.toners.getByColor(c.getValue());
      if (t == null) {
        throw new ServiceFault("401", "Device: " + deviceId,
            "Device has no Toner with Color: " + color + " Agent: "
            + agent.getAgent().agentId);
      }

      // Only the single level chosen by getMaxLevel is returned. A toner without levels faults
      // with 302.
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
    // Looks the toner up by tonerId instead of color, so this path has no color validation and no
    // 400 fault.
    checkLicense(customerNo, deviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

      NetworkDevice d = getAgentAndDeviceByDeviceId(agent, deviceId);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + deviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // An unknown tonerId on a known device is fault 401, with the id in the detail.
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
    // Reads one level straight from the store by id, without any device. Not found is fault 310.
    checkLicense(customerNo, String.valueOf(levelId));
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      IStoreHandler handler = AgentManager.getInstance().getStoreHandler(
          agent.getAgent().agentId, 1L);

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
    // Serial-number variant with the same fault sequence: 302, then 400 for an unknown color, 401
    // for a missing toner, 302 for no level.
    checkLicense(customerNo, serialNo);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceBySerialNo(agent, serialNo);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + serialNo,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // The color lookup ignores case here too. A null color ends as a 500 fault.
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
    // ServiceId variant with the same fault sequence 302, 400, 401, 302.
    checkLicense(customerNo, serviceId);
    try {
      AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
      NetworkDevice d = getAgentAndDeviceByServiceId(agent, serviceId);

      if (d.printDevice == null) {
        throw new ServiceFault("302", "Device: " + serviceId,
            "No Tonerlevels available Agent: " + agent.getAgent().agentId);
      }
      // The color lookup ignores case here too. A null color ends as a 500 fault.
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


	/**
	 * Returns one new object per toner of the device. Each is a Toner built with null and the
	 * agent id, filled through BeanUtils.copyObject, then given the toner's max level when one
	 * exists. A device without printDevice faults with 301. A device with no toners gives an empty
	 * list.
	 */
	@Override
	public List<Toner> getCustomerTonersByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + deviceId, "No Toners available Agent: " + agent.getAgent().agentId);
			}
			List<Toner> result = new ArrayList<Toner>();
			for (Toner toner : device.printDevice.toners) {
				Toner t = new Toner(null, agent.getAgent().agentId);
				BeanUtils.copyObject(toner, t, true);
				// The level comes from the device's original toner, not from the copy.
				TonerLevel level = toner.tonerLevels.getMaxLevel();
				// A toner with no levels is still returned, just without an added level.
				if (level != null) {
					t.tonerLevels.add(level);
				}
				result.add(t);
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
	 * checkLicense receives both the device id and the toner id. An unknown tonerId is fault 401.
	 */
	@Override
	public Toner getCustomerTonerByTonerId(String customerNo, String deviceId, String tonerId) throws ServiceFault {
		checkLicense(customerNo, deviceId, tonerId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + deviceId, "No Toners available Agent: " + agent.getAgent().agentId);
			}
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + deviceId, "Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
			}
			// The single toner is returned as a new object built the same way as in the list
			// variant.
			Toner t = new Toner(null, agent.getAgent().agentId);
			BeanUtils.copyObject(toner, t, true);
			TonerLevel level = toner.tonerLevels.getMaxLevel();
			if (level != null) {
				t.tonerLevels.add(level);
			}
			return t;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Serial-number variant of the toner list, with the same copy and max-level steps.
	 */
	@Override
	public List<Toner> getCustomerTonersBySerialNo(String customerNo, String serialNo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + serialNo, "No Toners available Agent: " + agent.getAgent().agentId);
			}
			List<Toner> result = new ArrayList<Toner>();
			for (Toner toner : device.printDevice.toners) {
				Toner t = new Toner(null, agent.getAgent().agentId);
				BeanUtils.copyObject(toner, t, true);
				TonerLevel level = toner.tonerLevels.getMaxLevel();
				if (level != null) {
					t.tonerLevels.add(level);
				}
				result.add(t);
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
	 * ServiceId variant of the toner list, with the same copy and max-level steps.
	 */
	@Override
	public List<Toner> getCustomerTonersByServiceId(String customerNo, String serviceId) throws ServiceFault {
		checkLicense(customerNo, serviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + serviceId, "No Toners available Agent: " + agent.getAgent().agentId);
			}
			List<Toner> result = new ArrayList<Toner>();
			for (Toner toner : device.printDevice.toners) {
				Toner t = new Toner(null, agent.getAgent().agentId);
				BeanUtils.copyObject(toner, t, true);
				TonerLevel level = toner.tonerLevels.getMaxLevel();
				if (level != null) {
					t.tonerLevels.add(level);
				}
				result.add(t);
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
	 * Resolves the device, then the order, before passing both to markHandled. An unknown device
	 * therefore faults before the order is fetched, and an unknown order is fault 201. This method
	 * does not itself check that the order belongs to the device.
	 */
	@Override
	public void markCustomerOrderHandled(String customerNo, String deviceId, String tonerOrderId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrder order = store.getTonerOrder(tonerOrderId);
			if (order == null) {
				throw new ServiceFault("201", "Order not found", "Unknown tonerOrderId: " + tonerOrderId + " Agent: " + agent.getAgent().agentId);
			}
			markHandled(agent.getAgent(), device, order);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Writes administrationInfo only when StringUtils.isEqualText says it differs, so an unchanged
	 * value causes no timestamp update and no store write.
	 */
	@Override
	public void setCustomerAdministrationInfoByDeviceId(String customerNo, String deviceId, String administrationInfo) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
				device.administrationInfo = administrationInfo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Serial-number variant of the administrationInfo write, also skipped when the text is equal.
	 */
	@Override
	public void setCustomerAdministrationInfoBySerialNo(String customerNo, String serialNo, String administrationInfo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
				device.administrationInfo = administrationInfo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Contract type and number are written together whenever either differs, so a call that
	 * changes only the type still rewrites contractNo with the value given. The enum is stored as
	 * its getValue(). A null contractType throws and ends as a 500 fault.
	 */
	@Override
	public void setCustomerContractDataByDeviceId(String customerNo, String deviceId, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
				device.contractType = contractType.getValue();
				device.contractNo = contractNo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Serial-number variant of the contract write, with the same rule that both fields are written
	 * together.
	 */
	@Override
	public void setCustomerContractDataBySerialNo(String customerNo, String serialNo, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
				device.contractType = contractType.getValue();
				device.contractNo = contractNo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Writes customerInfo only when it differs by isEqualText. An unchanged value leaves timestamp
	 * and store untouched.
	 */
	@Override
	public void setCustomerCustomerInfoByDeviceId(String customerNo, String deviceId, String customerInfo) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.customerInfo, customerInfo)) {
				device.customerInfo = customerInfo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Serial-number variant of the customerInfo write.
	 */
	@Override
	public void setCustomerCustomerInfoBySerialNo(String customerNo, String serialNo, String customerInfo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			if (!StringUtils.isEqualText(device.customerInfo, customerInfo)) {
				device.customerInfo = customerInfo;
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Sets three reference fields and persists once if any of them counted as changed.
	 */
	@Override
	public void setCustomerReferencesByDeviceId(String customerNo, String deviceId, String reference1, String reference2, String reference3) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			boolean update = false;
			// A null stored reference is always replaced and always counts as a change, even when
			// the new value is null too. Example: reference1 null and incoming null sets update to
			// true, so the device is persisted although nothing differs.
			if (device.reference1 == null) {
				device.reference1 = reference1;
				update = true;
			} else if (!StringUtils.isEqualText(device.reference1, reference1)) {
				device.reference1 = reference1;
				update = true;
			}
			// The same rule applies to reference2: null stored means the field is assigned and
			// flagged.
			if (device.reference2 == null) {
				device.reference2 = reference2;
				update = true;
			} else if (!StringUtils.isEqualText(device.reference2, reference2)) {
				device.reference2 = reference2;
				update = true;
			}
			// And to reference3.
			if (device.reference3 == null) {
				device.reference3 = reference3;
				update = true;
			} else if (!StringUtils.isEqualText(device.reference3, reference3)) {
				device.reference3 = reference3;
				update = true;
			}
			// One persist covers all three fields.
			if (update) {
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Serial-number variant of the three-reference write, with the same null-counts-as-change
	 * rule.
	 */
	@Override
	public void setCustomerReferencesBySerialNo(String customerNo, String serialNo, String reference1, String reference2, String reference3) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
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
			// One persist covers all three fields.
			if (update) {
				device.updateTimestamp();
				handler.persistDevice(device);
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
	 * Overwrites all ten notification settings from the DeviceNotifications argument, each
	 * converted with getValue(), and persists without comparing old and new values. A null field
	 * in the argument throws on getValue() and ends as a 500 fault, and the assignments made
	 * before it stay on the in-memory device.
	 */
	@Override
	public void setCustomerDeviceNotificationsByDeviceId(String customerNo, String deviceId, DeviceNotifications notifications) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			device.doCounterClearing = notifications.doCounterClearing.getValue();
			device.doCounterNotification = notifications.doCounterNotification.getValue();
			device.doContingentWarning = notifications.doContingentWarning.getValue();
			device.doContingentNotification = notifications.doContingentNotification.getValue();
			device.doContingentClearingNotification = notifications.doContingentClearingNotification.getValue();
			// The argument's doSuppliesOrderedNotification maps to the device's
			// doSuppliesOrderNotification. The getters below map it back the same way.
			device.doSuppliesOrderNotification = notifications.doSuppliesOrderedNotification.getValue();
			device.doSuppliesNotification = notifications.doSuppliesNotification.getValue();
			device.doSuppliesChangeNotification = notifications.doSuppliesChangeNotification.getValue();
			device.doSuppliesOrdering = notifications.doSuppliesOrdering.getValue();
			device.doTicketNotification = notifications.doTicketNotification.getValue();
			// Persisted on every call, even when all values are unchanged.
			device.updateTimestamp();
			handler.persistDevice(device);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Serial-number variant of the notification write, with the same field mapping and
	 * unconditional persist.
	 */
	@Override
	public void setCustomerDeviceNotificationsBySerialNo(String customerNo, String serialNo, DeviceNotifications notifications) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			device.doCounterClearing = notifications.doCounterClearing.getValue();
			device.doCounterNotification = notifications.doCounterNotification.getValue();
			device.doContingentWarning = notifications.doContingentWarning.getValue();
			device.doContingentNotification = notifications.doContingentNotification.getValue();
			device.doContingentClearingNotification = notifications.doContingentClearingNotification.getValue();
			device.doSuppliesOrderNotification = notifications.doSuppliesOrderedNotification.getValue();
			device.doSuppliesNotification = notifications.doSuppliesNotification.getValue();
			device.doSuppliesChangeNotification = notifications.doSuppliesChangeNotification.getValue();
			device.doSuppliesOrdering = notifications.doSuppliesOrdering.getValue();
			device.doTicketNotification = notifications.doTicketNotification.getValue();
			device.updateTimestamp();
			handler.persistDevice(device);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Builds a new DeviceNotifications by converting each stored device setting with
	 * FetchTypes.get, the reverse of the setters above. Nothing is persisted.
	 */
	@Override
	public DeviceNotifications getCustomerDeviceNotificationsByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			DeviceNotifications notifications = new DeviceNotifications();
			notifications.doCounterClearing = FetchTypes.get(device.doCounterClearing);
			notifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);
			notifications.doContingentWarning = FetchTypes.get(device.doContingentWarning);
			notifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
			notifications.doContingentClearingNotification = FetchTypes.get(device.doContingentClearingNotification);
			// The device field doSuppliesOrderNotification feeds the differently named
			// doSuppliesOrderedNotification.
			notifications.doSuppliesOrderedNotification = FetchTypes.get(device.doSuppliesOrderNotification);
			notifications.doSuppliesNotification = FetchTypes.get(device.doSuppliesNotification);
			notifications.doSuppliesChangeNotification = FetchTypes.get(device.doSuppliesChangeNotification);
			notifications.doSuppliesOrdering = FetchTypes.get(device.doSuppliesOrdering);
			notifications.doTicketNotification = FetchTypes.get(device.doTicketNotification);
			return notifications;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Serial-number variant of the notification read.
	 */
	@Override
	public DeviceNotifications getCustomerDeviceNotificationsBySerialNo(String customerNo, String serialNo) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			DeviceNotifications notifications = new DeviceNotifications();
			notifications.doCounterClearing = FetchTypes.get(device.doCounterClearing);
			notifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);
			notifications.doContingentWarning = FetchTypes.get(device.doContingentWarning);
			notifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
			notifications.doContingentClearingNotification = FetchTypes.get(device.doContingentClearingNotification);
			notifications.doSuppliesOrderedNotification = FetchTypes.get(device.doSuppliesOrderNotification);
			notifications.doSuppliesNotification = FetchTypes.get(device.doSuppliesNotification);
			notifications.doSuppliesChangeNotification = FetchTypes.get(device.doSuppliesChangeNotification);
			notifications.doSuppliesOrdering = FetchTypes.get(device.doSuppliesOrdering);
			notifications.doTicketNotification = FetchTypes.get(device.doTicketNotification);
			return notifications;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}



	/**
	 * Writes the free-text location field under the place-assign and place-override flags. The
	 * checks run in this order: assign disabled returns silently, an equal value returns, and then
	 * the write happens only if override is allowed or the current location is null or empty.
	 * Example: current "Hall", override off, new "Lab" keeps "Hall" and returns without a fault.
	 */
	@Override
	public void setCustomerLocationByDeviceId(String customerNo,
			String deviceId, String location) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {

			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// The equality test comes before the override test, so resending the current value
			// never persists.
			if (StringUtils.isEqualText(device.location, location))
				return;

			// Check for location override
			if (ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					|| StringUtils.isNullOrEmpty(device.location)) {
				device.location = location;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the location text write, with the same three checks in the same
	 * order.
	 */
	@Override
	public void setCustomerLocationBySerialNo(String customerNo,
			String serialNo, String location) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			if (StringUtils.isEqualText(device.location, location))
				return;

			// Check for location override
			if (ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					|| StringUtils.isNullOrEmpty(device.location)) {
				device.location = location;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes printDevice.inventoryNo when it differs by isEqualText. No config flag gates this
	 * field.
	 */
	@Override
	public void setCustomerInventoryNoByDeviceId(String customerNo,
			String deviceId, String inventoryNo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.printDevice.inventoryNo,
					inventoryNo)) {
				device.printDevice.inventoryNo = inventoryNo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the inventory number write.
	 */
	@Override
	public void setCustomerInventoryNoBySerialNo(String customerNo,
			String serialNo, String inventoryNo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.printDevice.inventoryNo,
					inventoryNo)) {
				device.printDevice.inventoryNo = inventoryNo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Sets building, floor and room under the place flags, then lets updateLocationFromBFR derive
	 * the location from them. A single persist follows if anything changed.
	 */
	@Override
	public void setCustomerBuildingFloorRoomByDeviceId(String customerNo,
			String deviceId, String building, String floor, String room)
			throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			// Collects whether any field, or the derived location, changed.
			boolean changed = false;

			// Check for location override
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// The override gate looks only at building. With override off, a non-empty building
			// blocks all three fields, while an empty building lets them all be set even if floor
			// or room already hold values. Example: building "", floor "2", new values "B", "3",
			// "301" are all written.
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					&& !StringUtils.isNullOrEmpty(device.building))
				return;

			// Each of the three fields is compared on its own, so passing the current building
			// with a new floor changes only the floor.
			if (!StringUtils.isEqualText(device.building, building)) {
				device.building = building;
				changed = true;
			}

			if (!StringUtils.isEqualText(device.floor, floor)) {
				device.floor = floor;
				changed = true;
			}

			if (!StringUtils.isEqualText(device.room, room)) {
				device.room = room;
				changed = true;
			}

			// updateLocationFromBFR runs even when none of the three fields changed, and its true
			// result alone is enough to persist.
			if (device.updateLocationFromBFR())
				changed = true;

			// No persist happens when nothing changed.
			if (changed) {
				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the building, floor and room write, with the same building-only
	 * override gate.
	 */
	@Override
	public void setCustomerBuildingFloorRoomBySerialNo(String customerNo,
			String serialNo, String building, String floor, String room)
			throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			boolean changed = false;

			// Check for location override
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// As in the deviceId variant, only building is tested for an existing value.
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					&& !StringUtils.isNullOrEmpty(device.building))
				return;

			if (!StringUtils.isEqualText(device.building, building)) {
				device.building = building;
				changed = true;
			}

			if (!StringUtils.isEqualText(device.floor, floor)) {
				device.floor = floor;
				changed = true;
			}

			if (!StringUtils.isEqualText(device.room, room)) {
				device.room = room;
				changed = true;
			}

			// Runs after the three fields are set, so it sees the new values.
			if (device.updateLocationFromBFR())
				changed = true;

			if (changed) {
				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Requires printDevice and faults with 403 when it is missing, then writes costCentre on it if
	 * the value differs.
	 */
	@Override
	public void setCustomerCostCentreByDeviceId(String customerNo,
			String deviceId, String costCentre) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for DeviceId: " + deviceId + " Agent: "
								+ agent.getAgent().agentId);

			// Compared with isEqualText, so an equal value skips the persist.
			if (!StringUtils.isEqualText(device.printDevice.costCentre,
					costCentre)) {
				device.printDevice.costCentre = costCentre;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the cost centre write, with the same 403 guard.
	 */
	@Override
	public void setCustomerCostCentreBySerialNo(String customerNo,
			String serialNo, String costCentre) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for SerialNo: " + serialNo + " Agent: "
								+ agent.getAgent().agentId);

			if (!StringUtils.isEqualText(device.printDevice.costCentre,
					costCentre)) {
				device.printDevice.costCentre = costCentre;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Same 403 guard as the cost centre setter, applied to printDevice.operator.
	 */
	@Override
	public void setCustomerOperatorByDeviceId(String customerNo,
			String deviceId, String operator) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for DeviceId: " + deviceId + " Agent: "
								+ agent.getAgent().agentId);

			// The operator is persisted only on change.
			if (!StringUtils
					.isEqualText(device.printDevice.operator, operator)) {
				device.printDevice.operator = operator;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the operator write.
	 */
	@Override
	public void setCustomerOperatorBySerialNo(String customerNo,
			String serialNo, String operator) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for SerialNo: " + serialNo + " Agent: "
								+ agent.getAgent().agentId);

			if (!StringUtils
					.isEqualText(device.printDevice.operator, operator)) {
				device.printDevice.operator = operator;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes the device's contact text field when it differs. This field is separate from
	 * contactId, which the location assignment sets.
	 */
	@Override
	public void setCustomerContactByDeviceId(String customerNo,
			String deviceId, String contact) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.contact, contact)) {
				device.contact = contact;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the contact text write.
	 */
	@Override
	public void setCustomerContactBySerialNo(String customerNo,
			String serialNo, String contact) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.contact, contact)) {
				device.contact = contact;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes salesInfo when it differs by isEqualText. No config flag is involved.
	 */
	@Override
	public void setCustomerSalesInfoByDeviceId(String customerNo,
			String deviceId, String salesInfo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the salesInfo write.
	 */
	@Override
	public void setCustomerSalesInfoBySerialNo(String customerNo,
			String serialNo, String salesInfo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes printDevice.serviceId when it differs by isEqualText.
	 */
	@Override
	public void setCustomerServiceIdByDeviceId(String customerNo,
			String deviceId, String serviceId) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the serviceId write.
	 */
	@Override
	public void setCustomerServiceIdBySerialNo(String customerNo,
			String serialNo, String serviceId) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes the device's serviceInfo text when it differs. setCustomerServiceWidgetDataByDeviceId
	 * fills the same field from a widget's long status message.
	 */
	@Override
	public void setCustomerServiceInfoByDeviceId(String customerNo,
			String deviceId, String serviceInfo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the serviceInfo write.
	 */
	@Override
	public void setCustomerServiceInfoBySerialNo(String customerNo,
			String serialNo, String serviceInfo) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Writes servicePartner when it differs by isEqualText.
	 */
	@Override
	public void setCustomerServicePartnerByDeviceId(String customerNo,
			String deviceId, String servicePartner) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Serial-number variant of the servicePartner write.
	 */
	@Override
	public void setCustomerServicePartnerBySerialNo(String customerNo,
			String serialNo, String servicePartner) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, serialNo);

		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;

				// Persist the device object immediately!
				device.updateTimestamp();
				storeHandler.persistDevice(device);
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
	 * Updates an existing supply part, found by sp.partId in the agent's part list, from the
	 * fields of sp. It returns the stored part, not the argument. An unknown part is fault 210,
	 * whose detail also names the description sent.
	 */
	@Override
	public SupplyPart setCustomerSupplyPart(String customerNo, SupplyPart sp) throws ServiceFault
	{
		checkLicense(customerNo, "");

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			SupplyPart part = agent.getAgent().getAgentHandler().getDeviceHandler().getSupplyParts().getById(sp.partId);
			if (part == null)
			{
				throw new ServiceFault("210", "SupplyPart not found", "Unknown SupplyPart: " + sp.partId + " " + sp.supplyPartDescription + " Agent: " + agent.getAgent().agentId);
			}

			// Page coverage and reach are copied only when positive, so zero or negative values
			// keep the stored numbers. Example: sp.supplyPagesReach 0 leaves the stored reach as
			// it was.
			if (sp.supplyPagesCoverage > 0)
			{
				part.supplyPagesCoverage = sp.supplyPagesCoverage;
			}
			if (sp.supplyPagesReach > 0)
			{
				part.supplyPagesReach = sp.supplyPagesReach;
			}

			// These six fields are copied unconditionally, so a null or false in sp overwrites the
			// stored value.
			part.supplyPartNo = sp.supplyPartNo;
			part.supplyPartDescription = sp.supplyPartDescription;
			part.querySupply = sp.querySupply;
			part.orderSupply = sp.orderSupply;
			part.allowInterpolate = sp.allowInterpolate;
			part.forceInterpolate = sp.forceInterpolate;

			// Persisted through the agent handler's store 1L after every field is set.
			agent.getAgent().getAgentHandler().getStoreHandler(1L).persistSupplyPart(part);
			return part;
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Switches a device between managed and unmanaged by moving it between the device handler's
	 * two lists and applying or removing its license. It is gated by isAllowSetManaged, and with
	 * the flag off the call returns silently after the device has been resolved.
	 */
	@Override
	public void setCustomerDeviceManagedByDeviceId(String customerNo, String deviceId, Boolean managed) throws ServiceFault
	{
		// managed.toString() runs before the try, so a null managed throws straight to the caller
		// instead of arriving as a ServiceFault.
		checkLicenseWarnLog(customerNo, deviceId, managed.toString());

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged())
			{
				return;
			}

			// The argument is compared with the device's current state. Equal states do nothing
			// and store nothing.
			if (managed != device.managed)
			{
				// Managed to unmanaged: the device is removed from the managed list, added to the
				// unmanaged one, marked unreachable, and its license is removed.
				if (device.managed)
				{
					device.managed = managed;
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getManagedDevices().removeById(device);
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getUnmanagedDevices().add(device);
					device.isReachable = false;
					AgentManager.getInstance().getLicenseHandler(agent.getAgent().agentId).removeLicense(device);

				}
				else
				{
					// Unmanaged to managed: the device moves the other way and a license is
					// applied. isReachable is left as it was.
					device.managed = managed;
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getUnmanagedDevices().removeById(device);
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getManagedDevices().add(device);
					AgentManager.getInstance().getLicenseHandler(agent.getAgent().agentId).applyLicense(device);
				}

				// Persisted once, after the list move and the license change.
				device.updateTimestamp();
				sh.persistDevice(device);

			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Serial-number variant of the managed switch, with the same list moves, license handling and
	 * flag gate.
	 */
	@Override
	public void setCustomerDeviceManagedBySerialNo(String customerNo, String serialNo, Boolean managed) throws ServiceFault
	{
		checkLicenseWarnLog(customerNo, serialNo, managed.toString());

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged())
			{
				return;
			}

			// Only a real change of state moves the device between lists.
			if (managed != device.managed)
			{
				if (device.managed)
				{
					device.managed = managed;
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getManagedDevices().removeById(device);
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getUnmanagedDevices().add(device);
					device.isReachable = false;
					AgentManager.getInstance().getLicenseHandler(agent.getAgent().agentId).removeLicense(device);

				}
				else
				{
					device.managed = managed;
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getUnmanagedDevices().removeById(device);
					AgentManager.getInstance().getDeviceHandler(agent.getAgent().agentId).getManagedDevices().add(device);
					AgentManager.getInstance().getLicenseHandler(agent.getAgent().agentId).applyLicense(device);
				}

				device.updateTimestamp();
				sh.persistDevice(device);

			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Sets the inactive flag when isAllowSetInactive is on and the value differs, and persists
	 * only on change.
	 */
	@Override
	public void setCustomerDeviceInactiveByDeviceId(String customerNo, String deviceId, Boolean inactive) throws ServiceFault
	{
		checkLicense(customerNo, deviceId);

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive())
			{
				return;
			}

			if (inactive != device.inactive)
			{
				device.inactive = inactive;
				device.updateTimestamp();
				sh.persistDevice(device);
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Serial-number variant of the inactive write.
	 */
	@Override
	public void setCustomerDeviceInactiveBySerialNo(String customerNo, String serialNo, Boolean inactive) throws ServiceFault
	{
		checkLicense(customerNo, serialNo);

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent, serialNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetInactive())
			{
				return;
			}

			if (inactive != device.inactive)
			{
				device.inactive = inactive;
				device.updateTimestamp();
				sh.persistDevice(device);
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Returns the contact handler's recipient group list as it is.
	 */
	@Override
	public List<RecipientGroup> getCustomerRecipientGroups(String customerNo) throws ServiceFault
	{
		checkLicense(customerNo, "");

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			return AgentManager.getInstance().getContactHandler(agent.getAgent().agentId).getRecipientGroups();

		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * An empty or null groupId is fault 201, and an unknown one is fault 230. Both are raised
	 * after the agent is resolved.
	 */
	@Override
	public RecipientGroup getCustomerRecipientGroup(String customerNo, String groupId) throws ServiceFault
	{
		checkLicense(customerNo, groupId);

		try
		{
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));

			if (StringUtils.isNullOrEmpty(groupId))
			{
				throw new ServiceFault("201", "RecipientGroup not found", "Missing/Empty Parameter groupId Agent: " + agent.getAgent().agentId);
			}

			RecipientGroup rg = AgentManager.getInstance().getContactHandler(agent.getAgent().agentId).getRecipientGroup(groupId);
			if (rg == null)
			{
				throw new ServiceFault("230", "RecipientGroup not found", "Unknown GroupId: " + groupId + " Agent: " + agent.getAgent().agentId);
			}

			return rg;

		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Marks every order of a run as handled by the ERP and optionally replaces its remark. Orders
	 * are read by orderRunId from the agent's store handler, fetched here without the 1L argument,
	 * and an empty result is fault 200. For each order, its device is looked up among print
	 * devices and the instance held by that device's toner is preferred. Orders whose device is
	 * not found are skipped without a fault.
	 */
	@Override
	public void setCustomerOrderRunHandled(String customerNo, String orderRunId, String comment) throws ServiceFault
	{
		checkLicense(customerNo, orderRunId);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			// quotes are doubled so the id cannot leave the SQL string literal
			TonerOrderList orders = sh.getTonerOrders("orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'", "", 0, 0);

			// A null orderRunId makes the filter orderRunId = 'null' through string concatenation,
			// so only a run literally named null could match.
			if (orders.size() == 0)
			{
				throw new ServiceFault("200", "OrderRun not found", "Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}

			for (TonerOrder o : orders)
			{
				// The lookup uses the order's deviceId among print devices. A device that is not
				// there leaves this order unchanged.
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

				if (device != null)
				{
					Toner toner = device.printDevice.toners.getById(o.tonerId);

					if (toner != null)
					{
						// Swapping o for the toner's own order object means the flags are set on
						// the instance the device keeps in memory. If no such instance is found,
						// the order read from the store is updated instead.
						TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

						if (to != null)
						{
							o = to;
						}
					}

					o.erpHandled = true;

					// An empty or null comment keeps the existing remark.
					if (!StringUtils.isNullOrEmpty(comment))
					{
						o.orderRemark = comment;
					}

					o.updateTimestamp();
					// Persisted per order together with its device, then written to the order log.
					sh.persistTonerOrder(device, o);
					logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order handled by setCustomerOrderRunHandled");
				}
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Single-order version of the run handler: fault 200 if the order is unknown, and a silent
	 * no-op if its device is not among the print devices.
	 */
	@Override
	public void setCustomerOrderHandled(String customerNo, String tonerOrderId, String comment) throws ServiceFault
	{
		checkLicense(customerNo, tonerOrderId);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			// The order comes from the store by id. The live device instance is preferred below,
			// as in the run variant.
			TonerOrder o = sh.getTonerOrder(tonerOrderId);

			if (o == null)
			{
				throw new ServiceFault("200", "Order not found", "Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

			if (device != null)
			{
				Toner toner = device.printDevice.toners.getById(o.tonerId);

				if (toner != null)
				{
					TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

					if (to != null)
					{
						o = to;
					}
				}

				o.erpHandled = true;

				if (!StringUtils.isNullOrEmpty(comment))
				{
					o.orderRemark = comment;
				}

				o.updateTimestamp();
				sh.persistTonerOrder(device, o);
				logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order handled by setCustomerOrderHandled");
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Marks every order of a run as handled and sent, records the package number, send date and
	 * transport provider, and empties trackingLink.
	 */
	@Override
	public void setCustomerOrderRunProcessed(String customerNo, String orderRunId, String packageNo, Date packageSendDate, String transportProvider) throws ServiceFault
	{
		checkLicense(customerNo, orderRunId);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			// quotes are doubled so the id cannot leave the SQL string literal
			TonerOrderList orders = sh.getTonerOrders("orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'", "", 0, 0);

			// An empty order list means the run id is unknown to the store, reported as fault 200.
			if (orders.size() == 0)
			{
				throw new ServiceFault("200", "OrderRun not found", "Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}

			for (TonerOrder o : orders)
			{
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

				if (device != null)
				{
					Toner toner = device.printDevice.toners.getById(o.tonerId);

					if (toner != null)
					{
						TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

						if (to != null)
						{
							o = to;
						}
					}

					o.erpHandled = true;
					o.packageSend = true;
					o.packageNo = packageNo;
					o.packageSendDate = (Timestamp) packageSendDate;
					// trackingLink is emptied here. The Send variants store the given link
					// instead.
					o.trackingLink = "";
					o.transportProvider = transportProvider;
					o.updateTimestamp();
					sh.persistTonerOrder(device, o);
					logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order send by setCustomerOrderProcessed");
				}
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Single-order version of the processed marking. An unknown order is fault 200, and an order
	 * whose device is missing is left unchanged.
	 */
	@Override
	public void setCustomerOrderProcessed(String customerNo, String tonerOrderId, String packageNo, Date packageSendDate, String transportProvider) throws ServiceFault
	{
		checkLicense(customerNo, tonerOrderId);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			TonerOrder o = sh.getTonerOrder(tonerOrderId);

			if (o == null)
			{
				throw new ServiceFault("200", "Order not found", "Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

			if (device != null)
			{
				Toner toner = device.printDevice.toners.getById(o.tonerId);

				if (toner != null)
				{
					TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

					if (to != null)
					{
						o = to;
					}
				}

				o.erpHandled = true;
				o.packageSend = true;
				o.packageNo = packageNo;
				o.packageSendDate = (Timestamp) packageSendDate;
				// The tracking link is cleared as in the run variant.
				o.trackingLink = "";
				o.transportProvider = transportProvider;
				o.updateTimestamp();
				sh.persistTonerOrder(device, o);
				logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order send by setCustomerOrderProcessed");
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Like setCustomerOrderRunProcessed, but stores the given trackingLink. packageNo and
	 * trackingLink are also passed to checkLicense.
	 */
	@Override
	public void setCustomerOrderRunSend(String customerNo, String orderRunId, String packageNo, Date packageSendDate, String transportProvider, String trackingLink) throws ServiceFault
	{
		checkLicense(customerNo, orderRunId, packageNo, trackingLink);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			// quotes are doubled so the id cannot leave the SQL string literal
			TonerOrderList orders = sh.getTonerOrders("orderRunId = '" + (orderRunId == null ? null : orderRunId.replace("'", "''")) + "'", "", 0, 0);

			if (orders.size() == 0)
			{
				throw new ServiceFault("200", "OrderRun not found", "Unknown orderRunId: " + orderRunId + " Agent: " + agent.agentId);
			}

			for (TonerOrder o : orders)
			{
				NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

				if (device != null)
				{
					Toner toner = device.printDevice.toners.getById(o.tonerId);

					if (toner != null)
					{
						TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

						if (to != null)
						{
							o = to;
						}
					}

					o.erpHandled = true;
					o.packageSend = true;
					o.packageNo = packageNo;
					o.packageSendDate = (Timestamp) packageSendDate;
					// The caller's link replaces any stored one, including with null.
					o.trackingLink = trackingLink;
					o.transportProvider = transportProvider;
					o.updateTimestamp();
					sh.persistTonerOrder(device, o);
					logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order send by setCustomerOrderRunSend");
				}
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Single-order version of the send marking, storing the given tracking link.
	 */
	@Override
	public void setCustomerOrderSend(String customerNo, String tonerOrderId, String packageNo, Date packageSendDate, String transportProvider, String trackingLink) throws ServiceFault
	{
		checkLicense(customerNo, tonerOrderId, packageNo, trackingLink);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			TonerOrder o = sh.getTonerOrder(tonerOrderId);

			if (o == null)
			{
				throw new ServiceFault("200", "Order not found", "Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

			if (device != null)
			{
				Toner toner = device.printDevice.toners.getById(o.tonerId);

				if (toner != null)
				{
					TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

					if (to != null)
					{
						o = to;
					}
				}

				o.erpHandled = true;
				o.packageSend = true;
				o.packageNo = packageNo;
				o.packageSendDate = (Timestamp) packageSendDate;
				o.trackingLink = trackingLink;
				o.transportProvider = transportProvider;
				o.updateTimestamp();
				sh.persistTonerOrder(device, o);
				logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP setting order send by setCustomerOrderSend");
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}

	/**
	 * Sets only externalOrderId. erpHandled and the package fields are left as they are.
	 */
	@Override
	public void setCustomerExternalOrderId(String customerNo, String tonerOrderId, String externalOrderId) throws ServiceFault
	{
		checkLicense(customerNo, tonerOrderId);

		try
		{
			Agent agent = getAgentByCustomerNo(customerNo);

			IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId);

			TonerOrder o = sh.getTonerOrder(tonerOrderId);

			if (o == null)
			{
				throw new ServiceFault("200", "Order not found", "Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}

			NetworkDevice device = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(o.deviceId);

			if (device != null)
			{
				Toner toner = device.printDevice.toners.getById(o.tonerId);

				if (toner != null)
				{
					TonerOrder to = toner.tonerOrders.getById(o.tonerOrderId);

					if (to != null)
					{
						o = to;
					}
				}

				o.externalOrderId = externalOrderId;
				o.updateTimestamp();
				// Like the other order setters, this writes nothing if the order's device is not
				// among print devices.
				sh.persistTonerOrder(device, o);
			}
		}
		catch (ServiceFault sf)
		{
			SoapErrorHandler.handleException(sf);
			throw sf;
		}
		catch (Exception ex)
		{
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
		}
	}


	
	/**
	 * Updates the delivery state, date and person of one order, preferring the live toner's
	 * instance as the other order setters do. An unknown order is fault 200. An order whose device
	 * is not among print devices is left unchanged without a fault.
	 */
	@Override
	public void setCustomerOrderDeliveryState(String customerNo, String tonerOrderId, String deliveryState, Date deliveryDate,String deliveryPerson) throws ServiceFault {
		checkLicense(customerNo, tonerOrderId, deliveryState);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			TonerOrder tonerOrder = store.getTonerOrder(tonerOrderId);
			if (tonerOrder != null) {
				NetworkDevice networkDevice = agent.getAgentHandler().getDeviceHandler().getPrintDevices().getById(tonerOrder.deviceId);
				if (networkDevice != null) {
					// prefer the order instance held by the live device, if there is one
					Toner toner = networkDevice.printDevice.toners.getById(tonerOrder.tonerId);
					// If the toner or its copy of the order is missing, the order read from the
					// store is the one updated.
					if (toner != null) {
						TonerOrder toTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
						if (toTonerOrder != null) {
							tonerOrder = toTonerOrder;
						}
					}
					tonerOrder.deliveryState = deliveryState;
					// A null deliveryDate keeps the stored date, while deliveryState and
					// deliveryPerson are overwritten even with null. The date is rebuilt as a
					// Timestamp from its millisecond value.
					if (deliveryDate != null) {
						tonerOrder.deliveryDate = new Timestamp(deliveryDate.getTime());
					}
					tonerOrder.deliveryPerson = deliveryPerson;
					tonerOrder.updateTimestamp();

					// The update is persisted with the device found above.
					store.persistTonerOrder(networkDevice, tonerOrder);
				}
			} else {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderComment() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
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
	 * Sets externalTicketId on the ticket resolved for this agent and persists it, passing false
	 * to persistTicket unchanged.
	 */
	@Override
	public void setCustomerExternalTicketId(String customerNo, String ticketId, String externalTicketId) throws ServiceFault {
		checkLicense(customerNo, ticketId, externalTicketId);
		try {
			try {
				AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));

				Ticket ticket = getAgentAndTicketByTicketId(agentRef, ticketId);
				IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
				ticket.externalTicketId = externalTicketId;
				ticket.updateTimestamp();
				store.persistTicket(ticket,false);
			} catch (ServiceFault e) {
				SoapErrorHandler.handleException(e);
				throw e;
			} catch (Exception e) {
				SoapErrorHandler.handleException(e);
				throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
			}
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", e.toString());
		}		
	}

	/**
	 * Delegates to the device handler's change tracker for all of the agent's devices since
	 * sinceDate.
	 */
	@Override
	public List<ChangedItem> getCustomerDeviceChangesSince(String customerNo, Date sinceDate) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			Agent agent = getAgentByCustomerNo(customerNo);
			IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
			return deviceHandler.getDeviceChangesTracker().getChangesSince(sinceDate);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Uses the same tracker narrowed to one deviceId. The id goes straight to the tracker without
	 * the device being resolved first.
	 */
	@Override
	public List<ChangedItem> getCustomerDeviceChangesByDeviceIdSince(String customerNo, String deviceId, Date sinceDate) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			Agent agent = getAgentByCustomerNo(customerNo);
			IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
			return deviceHandler.getDeviceChangesTracker().getChangesSince(deviceId, sinceDate);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Uses the tracker's day-window query over all devices. days is passed through as given.
	 */
	@Override
	public List<ChangedItem> getCustomerDeviceChangesDays(String customerNo, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			Agent agent = getAgentByCustomerNo(customerNo);
			IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
			return deviceHandler.getDeviceChangesTracker().getChangesDays(days);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Uses the tracker's day-window query for one deviceId, again without resolving the device.
	 */
	@Override
	public List<ChangedItem> getCustomerDeviceChangesByDeviceIdDays(String customerNo, String deviceId, int days) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			Agent agent = getAgentByCustomerNo(customerNo);
			IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
			return deviceHandler.getDeviceChangesTracker().getChangesDays(deviceId, days);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Returns the SnmpConfig object held by the agent's config handler.
	 */
	@Override
	public SnmpConfig getCustomerSnmpConfig(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));
			SnmpConfig snmpConfig = agentRef.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
			return snmpConfig;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Replaces the config handler's SnmpConfig with the argument, then saves it under the
	 * handler's config path, passing the true and false flags unchanged. Because the set comes
	 * first, the handler already holds the new config if the save throws.
	 */
	@Override
	public void setCustomerSnmpConfig(String customerNo, SnmpConfig snmpConfig) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));
			agentRef.getAgent().getAgentHandler().getConfigHandler().setSnmpConfig(snmpConfig);
			snmpConfig.save(agentRef.getAgent().getAgentHandler().getConfigHandler().getConfigPath(), true, false);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Reports isUseTotalOIDs of the config currently held by the handler.
	 */
	@Override
	public boolean getCustomerSnmpOIDTotals(String customerNo) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));
			SnmpConfig snmpConfig = agentRef.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
			return snmpConfig.isUseTotalOIDs();
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Changes only the total-OID flag on the held config, then saves the whole config to the
	 * handler's config path.
	 */
	@Override
	public void setCustomerSnmpOIDTotals(String customerNo, boolean useTotalOIDs) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));
			SnmpConfig snmpConfig = agentRef.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
			snmpConfig.setUseTotalOIDs(useTotalOIDs);
			snmpConfig.save(agentRef.getAgent().getAgentHandler().getConfigHandler().getConfigPath(), true, false);
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Fills a supply widget payload with device and toner details, stores the widget's status
	 * messages on the toner, and sends the payload through ExtensionManager. Service 1 must be
	 * enabled for the agent (fault 590) and the device must be among managed devices (fault 200).
	 * An unknown tonerId is fault 401.
	 */
	@Override
	public void setCustomerSupplyWidgetDataByDeviceId(String customerNo, String deviceId, String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, deviceId, tonerId);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			// The service check comes before any device lookup, so a customer without the service
			// gets 590 whatever ids it sends.
			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			// Only managed devices are searched, so an unmanaged device faults with 200.
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
			if (networkDevice != null) {
				Toner toner = networkDevice.printDevice.toners.getById(tonerId);
				if (toner != null) {
					widgetData.tonerId = toner.tonerId;
					widgetData.deviceDnsName = networkDevice.hostName;
					widgetData.deviceHostName = networkDevice.name;
					widgetData.deviceIp = networkDevice.ipAddress;
					widgetData.tonerIndex = toner.tonerIndex;
					widgetData.colorIndex = toner.colorIndex;
					widgetData.tonerColor = toner.tonerColor;
					// The enum names are resolved from the toner's numeric color, type and filling
					// type.
					widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
					widgetData.tonerType = toner.tonerType;
					widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
					widgetData.tonerFillingType = toner.tonerFillingType;
					widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
					// Localization runs before the status messages are copied, so whatever it
					// leaves in widgetData is what the toner stores and the message carries.
					widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);
					toner.statusMessageLong = widgetData.statusMessageLong;
					toner.statusMessageShort = widgetData.statusMessageShort;
					toner.statusMessageValue = widgetData.statusMessageValue.getValue();
					toner.updateTimestamp();
					// The toner is persisted before the message is built, so a failure in building
					// or sending the message leaves the stored update in place and still ends as a
					// 500 fault.
					store.persistToner(networkDevice, toner);
					// The message carries the server id, the client contact number, the agent and
					// device ids, the serial number and the filled widget.
					AmqSupplyWidgetData awd = new AmqSupplyWidgetData(ConfigManager.getServerConfig().getServerId(), ContactManager.getInstance().getClient().contactNo, agent.agentId, networkDevice.deviceId, networkDevice.printDevice.serialNo, widgetData);
					ExtensionManager.getInstance().sendAgentWidgetData(awd);
				} else {
					throw new ServiceFault("401", "Device: " + networkDevice.deviceId, "Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.agentId);
				}
			} else {
				throw new ServiceFault("200", "Device not found", "Unknown DeviceId: " + deviceId);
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
	 * Serial-number variant of the supply widget update, with the same 590, 200 and 401 faults and
	 * the same step order.
	 */
	@Override
	public void setCustomerSupplyWidgetDataBySerialNo(String customerNo, String serialNo, String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, serialNo, tonerId);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			// Only the managed list is searched here too.
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getBySerialNo(serialNo);
			if (networkDevice != null) {
				Toner toner = networkDevice.printDevice.toners.getById(tonerId);
				if (toner != null) {
					widgetData.tonerId = toner.tonerId;
					widgetData.deviceDnsName = networkDevice.hostName;
					widgetData.deviceHostName = networkDevice.name;
					widgetData.deviceIp = networkDevice.ipAddress;
					widgetData.tonerIndex = toner.tonerIndex;
					widgetData.colorIndex = toner.colorIndex;
					widgetData.tonerColor = toner.tonerColor;
					widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
					widgetData.tonerType = toner.tonerType;
					widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
					widgetData.tonerFillingType = toner.tonerFillingType;
					widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
					// Localize first, then copy the messages onto the toner and persist, as in the
					// deviceId variant.
					widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);
					toner.statusMessageLong = widgetData.statusMessageLong;
					toner.statusMessageShort = widgetData.statusMessageShort;
					toner.statusMessageValue = widgetData.statusMessageValue.getValue();
					toner.updateTimestamp();
					store.persistToner(networkDevice, toner);
					AmqSupplyWidgetData awd = new AmqSupplyWidgetData(ConfigManager.getServerConfig().getServerId(), ContactManager.getInstance().getClient().contactNo, agent.agentId, networkDevice.deviceId, networkDevice.printDevice.serialNo, widgetData);
					ExtensionManager.getInstance().sendAgentWidgetData(awd);
				} else {
					throw new ServiceFault("401", "Device: " + networkDevice.deviceId, "Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.agentId);
				}
			} else {
				throw new ServiceFault("200", "Device not found", "Unknown SerialNo: " + serialNo + " Agent: " + agent.agentId);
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
	 * Service widget counterpart of the supply widget update. After localization, the widget's
	 * long, short and value status go into the device's serviceInfo, serviceInfoShort and
	 * serviceInfoStatus, the device is persisted, and an AmqServiceWidgetData message is sent.
	 */
	@Override
	public void setCustomerServiceWidgetDataByDeviceId(String customerNo, String deviceId, ServiceWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
			if (networkDevice != null) {
				// Localization runs before the device fields are set, so the stored serviceInfo
				// matches the text that is sent.
				widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);
				
				widgetData.deviceDnsName = networkDevice.hostName;
				widgetData.deviceHostName = networkDevice.name;
				widgetData.deviceIp = networkDevice.ipAddress;
				networkDevice.serviceInfo = widgetData.statusMessageLong;
				networkDevice.serviceInfoShort = widgetData.statusMessageShort;
				networkDevice.serviceInfoStatus = widgetData.statusMessageValue.getValue();
				networkDevice.updateTimestamp();
				// The device is persisted before the message is sent, the same order as the supply
				// widget.
				store.persistDevice(networkDevice);

				AmqServiceWidgetData awd = new AmqServiceWidgetData(ConfigManager.getServerConfig().getServerId(), ContactManager.getInstance().getClient().contactNo, agent.agentId, networkDevice.deviceId, networkDevice.printDevice.serialNo, widgetData);
				ExtensionManager.getInstance().sendAgentWidgetData(awd);
			} else {
				throw new ServiceFault("200", "Device not found", "Unknown DeviceId: " + deviceId);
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
	 * Serial-number variant of the service widget update, searching managed devices only.
	 */
	@Override
	public void setCustomerServiceWidgetDataBySerialNo(String customerNo, String serialNo, ServiceWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getBySerialNo(serialNo);
			if (networkDevice != null) {
				// Localization comes before the copy to the device, as in the deviceId variant.
				widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);

				widgetData.deviceDnsName = networkDevice.hostName;
				widgetData.deviceHostName = networkDevice.name;
				widgetData.deviceIp = networkDevice.ipAddress;
				networkDevice.serviceInfo = widgetData.statusMessageLong;
				networkDevice.serviceInfoShort = widgetData.statusMessageShort;
				networkDevice.serviceInfoStatus = widgetData.statusMessageValue.getValue();
				networkDevice.updateTimestamp();
				store.persistDevice(networkDevice);

				AmqServiceWidgetData awd = new AmqServiceWidgetData(ConfigManager.getServerConfig().getServerId(), ContactManager.getInstance().getClient().contactNo, agent.agentId, networkDevice.deviceId, networkDevice.printDevice.serialNo, widgetData);
				ExtensionManager.getInstance().sendAgentWidgetData(awd);
			} else {
				throw new ServiceFault("200", "Device not found", "Unknown SerialNo: " + serialNo + " Agent: " + agent.agentId);
			}

		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
}
