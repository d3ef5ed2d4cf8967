/*
 * Collects each agent's print devices with their counters and supplies, and sends them through a
 * service contract class loaded by name from the interface configuration. The constructor checks
 * the license, creates that class and opens the contract. Each push then resolves the agent's
 * assignment, takes the agent's sync and interface locks, sets the external system id, builds the
 * device list once and hands that same list to whichever device, supply and counter pushes the
 * assignment enables. Failures are stored in an InterfaceResult rather than thrown, so a run over
 * all agents continues past one that fails.
 */
package components.server.interfaces;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.LicenseManager;
import components.server.manager.ServerManager;

import interfaces.IServiceContract;
import interfaces.common.CounterData;
import interfaces.common.CounterValue;
import interfaces.common.DeviceData;
import interfaces.common.SupplyData;
import interfaces.common.SupplyLevelData;
import interfaces.evatic.ConsumableColorantType;
import interfaces.evatic.ConsumableType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class InterfaceContract {

	private IServiceContract contract = null;
	
	private InterfaceConfig config;
	
	private InterfaceLog log = null;
	
	/**
	 * Returns the first agent whose contact number equals customerNo exactly, or null; agents
	 * without a contact number are skipped.
	 */
	private Agent getAgentByCustomerNo(String customerNo) {
		Agent agent = null;
		for (Agent a : ServerManager.getInstance().getAgents()) {
			if (a.customer.contactNo != null && customerNo.equals(a.customer.contactNo)) {
				agent = a;
				break;
			}
		}
		return agent;		
	}

	/**
	 * Any exception ends the build early: it is logged and stored on result, and the devices
	 * converted so far are still returned. The finally block releases the agent's sync lock.
	 */
	private List<DeviceData> buildAgentDeviceData(final Agent agent,final InterfaceResult result,final InterfaceAssignment assignment) {
		List<DeviceData> devices = new ArrayList<DeviceData> ();
		try {
			IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
			for (NetworkDevice d : handler.getPrintDevices()) {
				DeviceData device = new DeviceData();
				d.copyTo(device);
				devices.add(device);
				device.counterData = new CounterData();
				PrintCounter counter = d.printDevice.counters.getMaxCounter();
				counter.copyTo(device.counterData);
				// list of the counters to be pushed, null pushes all
				List<String> mappedCounters = null;
				if (config.isPushOnlyMappedCounters()) {
					mappedCounters = contract.getMappedCounters();
				}
				// getFields lists only public fields, inherited ones included; of these, only
				// primitive long fields become counter values.
				for (Field f : counter.getClass().getFields()) {
					if (f.getType().getSimpleName().equalsIgnoreCase("long")) {
						long v = f.getLong(counter);
						// The configured prefix plus the field name with its first letter
						// upper-cased, e.g. prefix "M" and field "black" give "MBlack"; this is
						// the name checked against the mapped counters.
						String n = config.getMeterNameFieldPrefix() 
								+ f.getName().substring(0,1).toUpperCase() + f.getName().substring(1);
						boolean push = true;
						if (mappedCounters != null && !mappedCounters.contains(n)) {
							push = false; // do not push if not mapped
						}
						if (push) device.counterData.counterValues.add(new CounterValue(n,v));
					}
				}
				int wastes = 0;
				for (Toner t : d.printDevice.toners) {
					// collect supply information based on configuration 
					if (    	(t.isColorant && config.isExportColorants()) 
						||	(t.isWasteSupply() && config.isExportWasteboxes()) 
						|| 	(!t.isColorant && !t.isWasteSupply() && config.isExportOtherSupplies())) {
						SupplyData supply = new SupplyData();
						t.copyTo(supply);
						// overwrite with data of part
						SupplyPart part = t.getPart();
						// A part's description and number replace the copied values, even when
						// they are null.
						if (part != null) {
							supply.supplyPartDescription = part.supplyPartDescription;
							supply.supplyPartNo = part.supplyPartNo;
						}
						String nameField = config.getConsumableNameField();
						// Generated names are used when the setting is empty or exactly
						// "uniqueDescription" (case-sensitive); the settings below match ignoring
						// case, and an unrecognised one leaves supplyName as copyTo left it.
						if (	nameField.equals("") 
							|| nameField.equals("uniqueDescription")) {
							if (t.isColorant) {
								supply.supplyName = 
									config.getConsumableNameFieldPrefix()
									+ ConsumableType.getByTonerType(t.tonerType).getName()
									+ " "
									+	ConsumableColorantType.get(t.tonerColor).getColor();										
							} else if (t.isWasteSupply()){
								// for wasteboxes, create a unique name
								wastes++;
								// wastes counts wastebox supplies within this device and is
								// incremented first, so a device's first wastebox gets suffix 1
								// and the second gets 2, and numbering restarts with each device.
								supply.supplyName = 
									config.getConsumableNameFieldPrefix()
									+ ConsumableType.getByTonerType(t.tonerType).getName()
									+ " "
									+ wastes;										
							} else {
								supply.supplyName = 
									config.getConsumableNameFieldPrefix()
									+ supply.supplyPartDescription;
							}
						} else {
							if (nameField.equalsIgnoreCase("supplyPartNo")) {
								supply.supplyName = supply.supplyPartNo;
							} else if (nameField.equalsIgnoreCase("supplyPartDescription")) {
								supply.supplyName = supply.supplyPartDescription;
							} else if (nameField.equalsIgnoreCase("tonerDescription")) {
								supply.supplyName = supply.tonerDescription;
							}
						}
						// add the highest toner level
						TonerLevel level = t.tonerLevels.getMaxLevel();
						// Only the highest level is sent; a supply with no level is still added,
						// without a level entry.
						if (level != null) {
							SupplyLevelData leveldata = new SupplyLevelData();
							level.copyTo(leveldata);
							supply.supplyLeveldata.add(leveldata);
						}
						device.supplyData.add(supply);
					}
				}
			}
		} catch (Exception e) {
			ErrorHandler.handleException(log.getLog(), e);
			result.exception = e;
		} finally {
			agent.releaseSyncLock(log.getLog());
		}
		return devices;
	}
	
	/**
	 * Fails unless the interface license is enabled. The configured class must implement
	 * IServiceContract and have a public no-argument constructor; it is opened with the login, the
	 * password and the endpoint URL joined directly to the endpoint path. Any failure is logged
	 * and rethrown as LoggedException.
	 */
	public InterfaceContract() throws Exception {
		config = ConfigManager.getInterfaceConfig();
		log = new InterfaceLog(ConfigManager.getSystemConfig(), config.getInterfaceName());
		try {
			if (!LicenseManager.getInstance().isInterfaceEnabled()) throw new Exception("No Interface Service License found");
			contract = (IServiceContract) Class.forName(config.getInterfaceClassName()).getConstructor().newInstance();
			contract.openContract(
					config.getInterfaceLogin(),
					config.getInterfacePassword(),
					config.getInterfaceEndpointUrl() + config.getInterfaceEndpointPath());
		} catch (Exception e) {
			ErrorHandler.handleException(log.getLog(), e);
			throw new LoggedException(e);
		}
	}

	public InterfaceResultList pushDeviceData() {
		return pushDeviceData(null);
	}
	
	/**
	 * Reuses the result already in the list for each agent id, or appends a new one, so a list
	 * passed in is updated in place. Agents whose assignment does not enable device pushing get a
	 * result but are not contacted.
	 */
	public InterfaceResultList pushDeviceData(InterfaceResultList results) {
		if (results == null) results = new InterfaceResultList();
		for (Agent a : ServerManager.getInstance().getAgents()) {
			InterfaceAssignment assignment = config.getAssigments().getAgentAssigment(a);
			InterfaceResult result = results.getAgentResult(a);
			if (result == null) results.add(result = new InterfaceResult(a.agentId,a.customer.contactNo,assignment.systemId));
			if (assignment.pushDeviceData) {
				pushDeviceData(a,result);
			}
		}
		return results;
	}

	public InterfaceResult pushDeviceData(String customerNo,InterfaceResult result) {
		Agent agent = getAgentByCustomerNo(customerNo);
		return pushDeviceData(agent, result);
	}
	
	/**
	 * Takes the sync lock before the interface lock and releases both in the finally block. The
	 * external system id is set on the shared contract before the list is built, so every push for
	 * this agent carries it.
	 */
	public InterfaceResult pushDeviceData(Agent agent,InterfaceResult result) {
		try {
			log.getLog().info(String.format(
					"Pushing Agentdata for Agent: %s/%s to Interface: %s",
					agent.agentId,agent.customer.contactNo,config.getInterfaceName()));
			InterfaceAssignment assignment = config.getAssigments().getAgentAssigment(agent);
			if (result == null) result = new InterfaceResult(agent.agentId, agent.customer.contactNo, assignment.systemId);
			agent.getSyncLock(log.getLog());
			agent.getInterfaceLock(log.getLog());
			contract.setExternalSystemId(assignment.systemId);
			List<DeviceData> devices = buildAgentDeviceData(agent,result,assignment);
			if (assignment.pushDeviceData) {
				result.pushedDevices = contract.pushDeviceData(devices);
				log.getLog().info(String.format("Pushed %d Devices to Interface: %s",result.pushedDevices,config.getInterfaceName()));
			}
			if (assignment.pushSupplyData) {
				result.pushedSupplies = contract.pushSupplyData(devices);
				log.getLog().info(String.format("Pushed %d Supplies to Interface: %s",result.pushedSupplies,config.getInterfaceName()));
			}
			if (assignment.pushCounterData) {
				result.pushedCounters = contract.pushCounterData(devices);
				log.getLog().info(String.format("Pushed %d Counters to Interface: %s",result.pushedCounters,config.getInterfaceName()));
			}
			log.getLog().info(String.format(
					"Finished pushing Agentdata for Agent: %s/%s to Interface: %s",
					agent.agentId,agent.customer.contactNo,config.getInterfaceName()));
		} catch (Exception e) {
			ErrorHandler.handleException(log.getLog(), e);
			result.exception = e;
		} finally {
			agent.releaseSyncLock(log.getLog());
			agent.releaseInterfaceLock(log.getLog());
		}
		return result;
	}
	
}
