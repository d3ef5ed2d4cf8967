package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.FetchTypes;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.DeviceNotifications;
import java.util.ArrayList;
import java.util.List;

/**
 * Customer-facing SOAP operations. Each one resolves the agent from customerNo, then finds the
 * device by deviceId, serialNo or serviceId. Every ById operation has a matching BySerialNo
 * operation with the same body apart from that lookup.
 */
public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions {
	/**
	 * Returns copies of the device's toners, each tagged with the agent's id. Fault 301 is raised
	 * only when the device has no print device. A print device with no toners gives an empty list.
	 */
	@Override
	public List<Toner> getCustomerTonersByDeviceId(String customerNo, String deviceId) throws ServiceFault {
		// checkLicense runs before the try block, so a fault it throws reaches the caller directly
		// and is never passed to SoapErrorHandler here. This holds for every method in this class.
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + deviceId, "No Toners available Agent: " + agent.getAgent().agentId);
			}
			List<Toner> result = new ArrayList<Toner>();
			for (Toner toner : device.printDevice.toners) {
				// The stored Toner is never returned itself. A new Toner is filled by
				// BeanUtils.copyObject and then extended.
				Toner t = new Toner(null, agent.getAgent().agentId);
				BeanUtils.copyObject(toner, t, true);
				// Only the level that getMaxLevel returns is added. When it returns null, the
				// toner is still returned, just without that level added.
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
	 * Same copy rules as the list variant, for one toner. tonerId is also passed to checkLicense.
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
			// An unknown tonerId gives fault 401, which is different from the 301 raised for a
			// device without a print device.
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + deviceId, "Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
			}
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
	 * Same as getCustomerTonersByDeviceId, but the device is found by serial number. The fault
	 * detail names the serial number.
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
	 * Same as getCustomerTonersByDeviceId, but the device is found by service id.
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
	 * Only customerNo and deviceId go to checkLicense; tonerOrderId does not. The device is
	 * resolved before the order, so a device lookup fault comes first.
	 */
	@Override
	public void markCustomerOrderHandled(String customerNo, String deviceId, String tonerOrderId) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			TonerOrder order = store.getTonerOrder(tonerOrderId);
			// An unknown tonerOrderId gives fault 201, and markHandled is not called.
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
	 * The device is written only when isEqualText reports a difference. An unchanged value leaves
	 * both the timestamp and the store untouched.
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
				// The timestamp is set before persistDevice so that the stored record carries it.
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
	 * Same change-only write as setCustomerAdministrationInfoByDeviceId, with the device found by
	 * serial number.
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

	@Override
	public void setCustomerContractDataByDeviceId(String customerNo, String deviceId, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// A change in either contractNo or contractType triggers the write, and both are then
			// overwritten together. A null contractType throws at getValue() and is reported as
			// fault 500.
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
	 * Same rules as setCustomerContractDataByDeviceId, with the device found by serial number.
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
	 * The device is written only when customerInfo differs by isEqualText.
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
	 * Same change-only write as setCustomerCustomerInfoByDeviceId, with the device found by serial
	 * number.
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
	 * All three references are compared one at a time, and the device is persisted at most once,
	 * after all three.
	 */
	@Override
	public void setCustomerReferencesByDeviceId(String customerNo, String deviceId, String reference1, String reference2, String reference3) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
			// A stored null reference always counts as a change, even when the incoming value is
			// null too. A call that leaves a null reference null still updates the timestamp and
			// persists.
			boolean update = false;
			// All three references are written together, so a caller that wants to keep one must
			// send its current value again.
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
			// One timestamp update and one persist cover any number of changed references.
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
	 * Same rules as setCustomerReferencesByDeviceId, including the null rule, with the device
	 * found by serial number.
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
	 * Copies all ten flags from the SOAP object onto the device through getValue().
	 */
	@Override
	public void setCustomerDeviceNotificationsByDeviceId(String customerNo, String deviceId, DeviceNotifications notifications) throws ServiceFault {
		checkLicense(customerNo, deviceId);
		try {
			AgentRef agent = new AgentRef(getAgentByCustomerNo(customerNo));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);

			// There is no change check here, so every call updates the timestamp and persists.
			// Every field of notifications must be non-null. A null field throws a
			// NullPointerException, which is reported as fault 500. Fields assigned before the
			// failing one stay set on the device object, but persistDevice is never reached.
			device.doCounterClearing = notifications.doCounterClearing.getValue();
			device.doCounterNotification = notifications.doCounterNotification.getValue();
			device.doContingentWarning = notifications.doContingentWarning.getValue();
			device.doContingentNotification = notifications.doContingentNotification.getValue();
			device.doContingentClearingNotification = notifications.doContingentClearingNotification.getValue();
			// The names differ on the two sides: doSuppliesOrderedNotification in the SOAP object
			// maps to doSuppliesOrderNotification on the device. The getters map the same pair
			// back.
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
	 * Same as setCustomerDeviceNotificationsByDeviceId, with the device found by serial number,
	 * and with the same all-fields-required rule.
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
	 * This is the reverse of the setter. Each stored flag is turned back into a FetchTypes value
	 * through FetchTypes.get. Nothing is written.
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
	 * Same as getCustomerDeviceNotificationsByDeviceId, with the device found by serial number.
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
}
