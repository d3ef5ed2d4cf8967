package components.server.backend.soap;

import components.agent.history.CounterHistory;
import components.agent.history.CounterHistoryList;
import components.agent.history.TCounterHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.CounterTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.Device;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * SOAP operations scoped to one agent: level, counter and order history, customer and location
 * data, and device lookup or deletion. Every public method checks the licence first and reports
 * failures as ServiceFault.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

	@Override
	public List<TonerLevel> getAgentLevelHistoryBySerialNo(String agentId, String serialNo, String tonerId, Date startDate, Date endDate) throws ServiceFault {
		// checkLicense runs before the try, so a fault it raises skips SoapErrorHandler.
		checkLicense(agentId, serialNo, tonerId);
		try {
			List<TonerLevel> levelList = new ArrayList<TonerLevel>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
			// A device without a print part has no toners, so 301 is raised before any toner or
			// store lookup.
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + device.deviceId, "No Toners available");
			}
			// A tonerId that is not on this device gives 401, not an empty list.
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + device.deviceId, "Function: getAgentLevelHistoryBySerialNo() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
			}
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// Both bounds are inclusive. Rows stamped exactly at startDate or endDate are
			// returned.
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			levelList = store.getTonerLevels(toner, filter, "tonerLevelId", 0, 0);
			return levelList;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			// Any other exception becomes a 500 fault carrying the full exception message.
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
		// The dates are dereferenced outside the try, so a null date throws NullPointerException
		// straight to the caller without being wrapped as a ServiceFault.
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<TonerLevel> levelList = new ArrayList<TonerLevel>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			levelList = store.getTonerLevels(filter, "deviceId", 0, 0);
			// The size check runs only after the whole range has been loaded. A result of 50001
			// rows is rejected with 501 and not truncated.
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
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<PrintCounter> counterList = new ArrayList<PrintCounter>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// This query only keeps rows of counterType 0 and orders the result by deviceId.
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

	@Override
	public CounterHistoryList getAgentCounterLevelHistory(String agentId, Date date, boolean incUnmanaged) throws ServiceFault {
		checkLicense(agentId, date.toString(), String.valueOf(incUnmanaged));
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			IDeviceHandler handler = agent.getAgent().getAgentHandler().getDeviceHandler();
			// The result flags start from the agent's tracking config, and devices can add to them
			// below.
			CounterHistoryList resList = new CounterHistoryList();
			resList.incColorLevels = agent.getAgent().getAgentHandler().getConfigHandler().getTrackingConfig().isTrackColorLevelCounters();
			resList.incTCounters = agent.getAgent().getAgentHandler().getConfigHandler().getTrackingConfig().isTrackExtendedCounters();
			// The template keeps its '%s' for the device id, which is filled per device at line
			// 183. The date part is formatted on its own at line 147 so this placeholder survives.
			// Only the newest ReadOut row on or before the cutoff is selected.
			String sqlStart = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
			// Digits and colons are literal in a SimpleDateFormat pattern, so any time of day on
			// the given date becomes the last second of that day. The whole requested day is
			// therefore included.
			sqlStart = sqlStart + String.format(" and counterDate <= '%s'", new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(date));
			sqlStart = sqlStart + ")";
			DeviceList devices = null;
			// Here true means all print devices, and false means managed only. getAgentDevices
			// instead uses false for unmanaged only.
			if (incUnmanaged)
				devices = handler.getPrintDevices();
			else {
				devices = handler.getManagedDevices();
			}
			for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
				NetworkDevice device = iterator.next();
				CounterHistory actCounter = null;
				// The config flags can only be switched on by a device, never off. Once one device
				// turns a flag on, it stays on for every later device in the loop.
				if (resList.incColorLevels == false) {
					resList.incColorLevels = device.isFetchColorLevelCounters();
				}
				if (resList.incTCounters == false) {
					resList.incTCounters = device.isFetchExtendedCounters();
				}
				Object o;
				// Which type is built depends on the flag at this point in the loop. Items added
				// earlier may be plain CounterHistory while later ones are TCounterHistory.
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
				String sqlAct = String.format(sqlStart, new Object[] { device.deviceId });
				ResultSet act = store.getResultSet(sqlAct, false);
				// With no matching counter row, the device is still added, carrying only its
				// identity fields. Every device in the list yields exactly one entry.
				if (act.next()) {
					StoreMapper.mapFromResultSet(act, o);
					if (resList.incColorLevels) {
						store.getStore().fillColorLevelCounter((PrintCounter) o);
					}
					// The cast holds because incTCounters cannot change between object creation
					// and this check in the same pass.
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
		checkLicense(agentId, startDate.toString(), endDate.toString());
		try {
			List<TonerOrder> orderList = new ArrayList<TonerOrder>();
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			String filter = String.format("(tonerOrderDate >= '%s') AND (tonerOrderDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false), dateToTimestampString(store.getStore(), endDate, false));
			orderList = store.getTonerOrders(filter, "deviceId", 0, 0);
			// Orders are capped lower than levels and counters, at 25000 rows.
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

	@Override
	public void setAgentCustomer(String agentId, Customer customer) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			// A null customer is refused with 403 before any agent lookup.
			if (customer == null) {
				throw new ServiceFault("403", "Incorrect Customer Object supplied", "Function: setAgentCustomer() Agent: " + agentId);
			}
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			Customer agentCustomer = agent.getAgent().getAgentHandler().getContactHandler().getCustomer();
			// The stored customer keeps its id, type and logins. A caller can replace the
			// remaining fields but not these three.
			customer.contactId = agentCustomer.contactId;
			customer.contactType = agentCustomer.contactType;
			customer.logins = agentCustomer.logins;
			// The timestamp is stamped before the object is handed over, and persistCustomer runs
			// only after setCustomer. This way the new object, not the old one, is saved.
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

	@Override
	public NetworkDevice getAgentDeviceByDeviceId(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			// Only the newest counter is expanded into named extended values. A device with no
			// counters, or a newest counter without an extended row, is returned unchanged.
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

	@Override
	public List<Device> getAgentDevices(String agentId, boolean managed) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			Agent iagent = getAgentByAgentId(agentId);
			// The result covers the devices of every linked agent. Each agent's handler is fetched
			// on its own.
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
					// Each device is wrapped with the customer of the agent that owns it, not the
					// customer of the requested agent.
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

	
}
