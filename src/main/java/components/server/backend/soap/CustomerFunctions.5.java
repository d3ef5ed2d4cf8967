package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;

/**
 * SOAP operations that set customer-maintained fields on one device. Each device is found by
 * customer number plus either deviceId or serialNo. A field is stored only when the new value
 * differs from the current one.
 */
public class CustomerFunctions extends BaseFunctions
		implements ICustomerFunctions {

	/**
	 * Sets the free-text location of a device found by deviceId. The place-assign and
	 * place-override settings decide whether it is written.
	 */
	@Override
	public void setCustomerLocationByDeviceId(String customerNo,
			String deviceId, String location) throws ServiceFault {
		// Check the License
		checkLicense(customerNo, deviceId);

		// checkLicense runs before this try, so a fault it throws reaches the caller without
		// passing through SoapErrorHandler.
		try {

			// The customer's agent is resolved first and passed to the device lookup.
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			// Every change below is persisted through this handler for the customer's agent.
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);

			// When place assignment is disabled the call returns normally without a fault, so the
			// caller cannot tell the location was not stored.
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// An equal value returns before any write, so the timestamp stays as it was and
			// nothing is persisted.
			if (StringUtils.isEqualText(device.location, location))
				return;

			// Check for location override
			if (ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					|| StringUtils.isNullOrEmpty(device.location)) {
				// Reached only when override is allowed or the stored location is null or empty.
				// Otherwise the existing location is kept and the call still returns normally.
				device.location = location;

				// Persist the device object immediately!
				device.updateTimestamp();
				// The timestamp is set before persisting so the stored record carries it.
				storeHandler.persistDevice(device);
			}

		} catch (ServiceFault e) {
			// Faults raised inside the try keep their own code and are only logged here. This
			// catch must stay ahead of the Exception catch so they are not rewrapped as 500.
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			// Any other failure, including runtime exceptions from the lookups or the store, is
			// reported as code 500 with the full exception message as detail.
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Serial number variant of setCustomerLocationByDeviceId with the same configuration rules.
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

			// Same silent return as the deviceId variant when place assignment is disabled.
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			if (StringUtils.isEqualText(device.location, location))
				return;

			// Check for location override
			if (ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceOverride()
					|| StringUtils.isNullOrEmpty(device.location)) {
				// Same override rule: an existing non-empty location is kept unless override is
				// allowed.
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
	 * Sets the inventory number held in printDevice for a device found by deviceId.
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

			// The inventory number ignores the place-assign and override settings; any differing
			// value is written.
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
	 * Serial number variant of setCustomerInventoryNoByDeviceId.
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
	 * Sets building, floor and room together, then lets the device derive its location from them.
	 * It follows the same configuration gates as the location setters.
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

			// Collects changes from all four steps so the device is stamped and persisted at most
			// once per call.
			boolean changed = false;

			// Check for location override
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// With override disabled, a non-empty building blocks the whole call, so floor and
			// room stay unchanged even when only they differ. Only building is tested for
			// emptiness here.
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

			// This runs even when none of the three fields changed. A true result on its own is
			// enough to persist the device.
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
	 * Serial number variant of setCustomerBuildingFloorRoomByDeviceId.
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

			// Collects changes so the device is stamped and persisted at most once.
			boolean changed = false;

			// Check for location override
			if (!ConfigManager.getSoapInterfaceConfig()
					.isAllowDevicePlaceAssign())
				return;

			// Same gate as the deviceId variant: a set building with override disabled leaves
			// building, floor and room untouched.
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

			// A true result alone triggers persisting, as in the deviceId variant.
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
	 * Sets the cost centre held in printDevice. It requires printDevice to be present.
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

			// A device without printDevice data is refused with 403 before any field is touched.
			// That fault passes through the ServiceFault catch with its code unchanged.
			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for DeviceId: " + deviceId + " Agent: "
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
	 * Serial number variant of setCustomerCostCentreByDeviceId.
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

			// Refused with 403 when printDevice is missing, as in the deviceId variant.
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
	 * Sets the operator held in printDevice. It requires printDevice to be present.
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

			// Refused with 403 before any change when printDevice is missing.
			if (device.printDevice == null)
				throw new ServiceFault("403", "Device not full scanned",
						"Unable to set costCentre for DeviceId: " + deviceId + " Agent: "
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
	 * Serial number variant of setCustomerOperatorByDeviceId.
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

			// Refused with 403 before any change when printDevice is missing.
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
	 * Sets the contact field of a device found by deviceId.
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

			// Contact is written whenever it differs, with no configuration check.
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
	 * Serial number variant of setCustomerContactByDeviceId.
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
	 * Sets the sales info of a device found by deviceId.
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

			// Sales info is written whenever it differs, with no configuration check.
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
	 * Serial number variant of setCustomerSalesInfoByDeviceId.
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
	 * Sets the service id held in printDevice for a device found by deviceId.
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
	 * Serial number variant of setCustomerServiceIdByDeviceId.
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
	 * Sets the service info of a device found by deviceId.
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

			// Service info is written whenever it differs, with no configuration check.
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
	 * Serial number variant of setCustomerServiceInfoByDeviceId.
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
	 * Sets the service partner of a device found by deviceId.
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

			// Service partner is written whenever it differs, with no configuration check.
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
	 * Serial number variant of setCustomerServicePartnerByDeviceId.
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

}
