package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.tickets.Ticket;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.SyncConfig;
import components.server.manager.ConfigManager;
import java.sql.Timestamp;
import java.util.Date;

/**
 * SOAP operations for agents, among them the ones that set and read agent-side
 * device and ticket data, such as operator, contact, sales info, service
 * details, managed state and sync configuration.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions{

	// setAgentOperatorByDeviceId
	/**
	 * Set operator String to the device with the id deviceId at the agent with
	 * the id agentId. Set "-" to remove an existing operator entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with id deviceId.
	 * @param deviceId
	 *            Id of the device to add an operator entry.
	 * @param operator
	 *            Operator id String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentOperatorByDeviceId(String agentId, String deviceId,
			String operator) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		// checkLicense runs before this try, so a fault it raises leaves the method without
		// passing through SoapErrorHandler here.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check full
			if (device.printDevice == null) {
				// A device without printDevice data has no operator field to write. The call is
				// refused with 403 rather than failing with a NullPointerException below.
				throw new ServiceFault(
						"403",
						"Device not full scanned",
						"Function: setAgentOperatorByDeviceId() Unable to set costCentre for DeviceId: "
								+ deviceId + " Agent: "
								+ agent.getAgent().agentId);
			}
			// check -
			if (operator.equals("-")) {
				// "-" is the only way to clear the field, and it is stored as an empty string. A
				// null operator throws at equals and comes back as a 500 fault.
				operator = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.operator, operator)) {
				// Timestamp and persist happen only when the stored text differs, so repeating a
				// call with the same value writes nothing.
				device.printDevice.operator = operator;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			// ServiceFaults keep their own code, such as 403 or 210, and are rethrown unchanged.
			// This catch has to stay ahead of the general one, or it could not be reached.
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			// Any other exception is logged and returned as a generic 500, with the full exception
			// message as the detail.
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentOperatorBySerialNo
	/**
	 * Set operator String to the device with the serialNo at the agent with the
	 * id agentId. Set "-" to remove an existing operator entry. Throws a
	 * ServiceFault if the device is not ok scanned. Requires customer functions
	 * license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param operator
	 *            Operator id String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentOperatorBySerialNo(String agentId, String serialNo,
			String operator) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check fullscanned
			if (device.printDevice == null) {
				// Same full-scan guard as the device-id variant: without printDevice data the
				// operator cannot be stored.
				throw new ServiceFault(
						"403",
						"Device not full scanned",
						"Function: setAgentOperatorBySerialNo() Unable to set costCentre for SerialNo: "
								+ serialNo + " Agent: "
								+ agent.getAgent().agentId);
			}
			// check -
			if (operator.equals("-")) {
				// "-" clears the operator. A null operator fails here and is returned as a 500
				// fault.
				operator = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.operator, operator)) {
				device.printDevice.operator = operator;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentContactByDeviceId
	/**
	 * Set contact String to the device with the id deviceId at the agent with
	 * the id agentId. Set "-" to remove an existing contact entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set a contact String.
	 * @param contact
	 *            Contact String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentContactByDeviceId(String agentId, String deviceId,
			String contact) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (contact.equals("-")) {
				// contact is a field of NetworkDevice itself, so no full-scan check is needed
				// before writing it.
				contact = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.contact, contact)) {
				// Written only on a real change, so the device timestamp reflects the last actual
				// edit.
				device.contact = contact;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentContactBySerialNo
	/**
	 * Set contact String to the device with the serialNo at the agent with the
	 * id agentId. Set "-" to remove an existing contact entry. Requires customer
	 * functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param contact
	 *            Contact String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentContactBySerialNo(String agentId, String serialNo,
			String contact) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (contact.equals("-")) {
				contact = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.contact, contact)) {
				device.contact = contact;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSalesInfoByDeviceId
	/**
	 * Set sales info String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing sales-info entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the sales info String.
	 * @param salesInfo
	 *            Sales info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentSalesInfoByDeviceId(String agentId, String deviceId,
			String salesInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (salesInfo.equals("-")) {
				// "-" is turned into an empty string, and any other value is stored as given.
				salesInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSalesInfoBySerialNo
	/**
	 * Set sales info String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing sales-info entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param salesInfo
	 *            Sales Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentSalesInfoBySerialNo(String agentId, String serialNo,
			String salesInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (salesInfo.equals("-")) {
				salesInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.salesInfo, salesInfo)) {
				device.salesInfo = salesInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceIdByDeviceId
	/**
	 * Set service id String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing service-id entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set a service-Id String.
	 * @param serviceId
	 *            Service-Id String. "-" is used to remove service-id entries.
	 */
	@Override
	public void setAgentServiceIdByDeviceId(String agentId, String deviceId,
			String serviceId) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceId.equals("-")) {
				serviceId = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceIdBySerialNo
	/**
	 * Set service id String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing service-id entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param serviceId
	 *            Service-Id String. "-" is used to remove service entries.
	 */
	@Override
	public void setAgentServiceIdBySerialNo(String agentId, String serialNo,
			String serviceId) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceId.equals("-")) {
				serviceId = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.printDevice.serviceId,
					serviceId)) {
				device.printDevice.serviceId = serviceId;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceInfoByDeviceId
	/**
	 * Set service info String to the device with the id deviceId at the agent
	 * with the id agentId. Set "-" to remove an existing service info entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the service info String.
	 * @param serviceInfo
	 *            Service Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServiceInfoByDeviceId(String agentId, String deviceId,
			String serviceInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceInfo.equals("-")) {
				serviceInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentTicketStatus
	/**
	 * Set service status and open/close status to a ticket. Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the ticket.
	 * @param ticketId
	 *            Id of the ticket which status should be set.
	 * @param serviceStatus
	 *            Service Status which should be set.
	 * @param ticketClosed
	 *            true to close the ticket, false to open it.
	 */
	@Override
	public void setAgentTicketStatus(String agentId, String ticketId,
			String serviceStatus, Boolean ticketClosed) throws ServiceFault {
		// check licence
		checkLicense(agentId, ticketId);
		try {
			// get ticket
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			Ticket ticket = this.getAgentAndTicketByTicketId(agent, ticketId);
			// get updatable store-handler
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// update ticket
			if (ticketClosed) {
				// ticketClosed is unboxed in the test above, so null throws and is returned as a
				// 500 fault. Closing sets the closed date to the current time, so closing an
				// already closed ticket moves that date forward.
				ticket.ticketClosed = true;
				ticket.ticketClosedDate = new Timestamp((new Date()).getTime());
			} else {
				ticket.ticketClosed=false;
				// Reopening clears the closed date, so a date never remains on an open ticket.
				ticket.ticketClosedDate = null;
			}
			// serviceStatus is stored as given, without the "-" convention of the device setters.
			// The ticket is persisted on every call, even when nothing changed.
			ticket.ticketServiceStatus = serviceStatus;
			ticket.updateTimestamp();
			// persist
			storeHandler.persistTicket(ticket, false);

		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServiceInfoBySerialNo
	/**
	 * Set service info String to the device with the serialNo at the agent with
	 * the id agentId. Set "-" to remove an existing service info entry. Requires
	 * customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param serviceInfo
	 *            Service Info String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServiceInfoBySerialNo(String agentId, String serialNo,
			String serviceInfo) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (serviceInfo.equals("-")) {
				serviceInfo = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.serviceInfo, serviceInfo)) {
				device.serviceInfo = serviceInfo;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServicePartnerByDeviceId
	/**
	 * Set service partner String to the device with the id deviceId at the
	 * agent with the id agentId. Set "-" to remove an existing service partner
	 * entry. Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that hosts the device deviceId.
	 * @param deviceId
	 *            Id of the device to set the service partner String.
	 * @param servicePartner
	 *            Service partner String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServicePartnerByDeviceId(String agentId,
			String deviceId, String servicePartner) throws ServiceFault {
		// check licence
		checkLicense(agentId, deviceId);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent,
					deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (servicePartner.equals("-")) {
				servicePartner = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentServicePartnerBySerialNo
	/**
	 * Set service partner String to the device with the serialNo at the agent
	 * with the id agentId. Set "-" to remove an existing service partner entry.
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Id of the agent that has a device with serialNo.
	 * @param serialNo
	 *            Serial Number of the device.
	 * @param servicePartner
	 *            Service Partner String. "-" is used to remove entries.
	 */
	@Override
	public void setAgentServicePartnerBySerialNo(String agentId,
			String serialNo, String servicePartner) throws ServiceFault {
		// check licence
		checkLicense(agentId, serialNo);
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check -
			if (servicePartner.equals("-")) {
				servicePartner = "";
			}
			// compare and update
			if (!StringUtils.isEqualText(device.servicePartner, servicePartner)) {
				device.servicePartner = servicePartner;
				device.updateTimestamp();
				storeHandler.persistDevice(device);
			}
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSupplyPart
	/**
	 * Modify an existing supply part identified by its partId. Throws a
	 * ServiceFault if no such supply part exists. Requires customer functions
	 * license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which as a device with an supply part.
	 * @param supplyPart
	 *            An incomplete instance of a supply part that should be
	 *            modified. The argument partId is required. The other
	 *            arguments define values for the supply part object to be
	 *            persisted.
	 * @return The modified supply part.
	 */
	@Override
	public SupplyPart setAgentSupplyPart(String agentId, SupplyPart supplyPart)
			throws ServiceFault {
		// check licence
		checkLicense(agentId, "");
		// This call has no device or serial number to report, so an empty string is passed as the
		// second license-check argument.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			// The part is looked up by partId alone. A null supplyPart argument fails here and is
			// returned as a 500 fault.
			SupplyPart part = agent.getAgent().getAgentHandler()
					.getDeviceHandler().getSupplyParts()
					.getById(supplyPart.partId);
			if (part == null) {
				// Code 210 signals an unknown partId. The detail echoes the requested id and
				// description next to the agent id.
				throw new ServiceFault(
						"210",
						"SupplyPart not found",
						"Function: setAgentSupplyPart() Unknown SupplyPart: "
								+ supplyPart.partId + " "
								+ supplyPart.supplyPartDescription + " Agent: "
								+ agent.getAgent().agentId);
			}
			// The page counts are overwritten only when positive, so 0 or a negative value keeps
			// the stored number. For example, coverage 0 with reach 1500 changes only the reach.
			if (supplyPart.supplyPagesCoverage > 0) {
				part.supplyPagesCoverage = supplyPart.supplyPagesCoverage;
			}
			if (supplyPart.supplyPagesReach > 0) {
				part.supplyPagesReach = supplyPart.supplyPagesReach;
			}
			// The remaining fields are always overwritten. A client must send their current values
			// to keep them, or whatever the transport object holds replaces them.
			part.supplyPartNo = supplyPart.supplyPartNo;
			part.supplyPartDescription = supplyPart.supplyPartDescription;
			part.querySupply = supplyPart.querySupply;
			part.orderSupply = supplyPart.orderSupply;
			part.allowInterpolate = supplyPart.allowInterpolate;
			part.forceInterpolate = supplyPart.forceInterpolate;
			// This goes through the agent handler's own store handler rather than AgentManager,
			// with the same 1L argument as the other calls.
			agent.getAgent().getAgentHandler().getStoreHandler(1L)
					.persistSupplyPart(part);
			// The returned object is the stored part with the merged values, not the request
			// argument.
			return part;
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentSyncServerConfig
	/**
	 * Send syncServer configuration parameters to an agent.
	 * 
	 * @param agentId
	 *            Id of the agent that should receive the parameters.
	 * @param syncConfig
	 *            A syncConfig object with parameters to change.
	 */
	@Override
	public void setAgentSyncServerConfig(String agentId, SyncConfig syncConfig)
			throws ServiceFault {
		// Unlike the setters above, neither sync-config call checks the customer functions
		// license.
		try {
			// try to resolve
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			// get config file
			components.core.configuration.SyncConfig config = agent.getAgent()
					.getAgentHandler().getConfigHandler().getSyncConfig();
			// change and save
			syncConfig.toSyncConfig(config);
			// The transport object has already written its values into config. This saves them to
			// the agent's config path.
			config.save(agent.getAgent().getAgentHandler().getConfigHandler()
					.getConfigPath(), true, false);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// getAgentSyncServerConfig
	/**
	 * Receive syncServer configuration settings of an agent.
	 * 
	 * @param agentId
	 *            Id of the agent from which the data should be taken.
	 * @return A transport object.
	 */
	@Override
	public SyncConfig getAgentSyncServerConfig(String agentId)
			throws ServiceFault {
		try {
			// try to resolve
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			// get config file
			components.core.configuration.SyncConfig config = agent.getAgent()
					.getAgentHandler().getConfigHandler().getSyncConfig();
			// The agent's configuration is wrapped in a transport object for the SOAP response.
			return new SyncConfig(config);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentDeviceManagedByDeviceId
	/**
	 * Set a device managed or unmanaged. The device is moved between the
	 * managed and unmanaged device lists of the agent and its license is
	 * applied or removed. Does nothing unless the SOAP interface configuration
	 * allows setting the managed status. <br>
	 * <br>
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which has the device.
	 * @param deviceId
	 *            the id of the device to be set managed / unmanaged.
	 * @param managed
	 *            true if the device should be managed, false otherwise.
	 */
	@Override
	public void setAgentDeviceManagedByDeviceId(String agentId,
			String deviceId, Boolean managed) throws ServiceFault {
		// check licence
		checkLicenseWarnLog(agentId, deviceId, managed.toString());
		// In the license check above, managed.toString() runs outside the try, so a null managed
		// throws a NullPointerException that is never turned into a ServiceFault.
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceByDeviceId(agent, deviceId);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check config
			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged()) {
				// This setting is checked only after agent and device are resolved. An unknown
				// agent or device still faults, while a disabled setting returns silently with no
				// error.
				return;
			}
			// check if value is unchanged
			if (managed.booleanValue() == device.managed) {
				// return if there is nothing to be done
				return;
			}
			// update in memory data structures (license pool, device handler)
			// B1. unmanage device if it is managed
			if (device.managed == true) {
				// In this branch managed is always false, because an equal value already returned
				// above.
				device.managed = managed;
				// Removing the device from one list before adding it to the other leaves it only
				// in the list that matches its new state.
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.add(device);
				// A device that becomes unmanaged is always left marked unreachable.
				device.isReachable = false;
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).removeLicense(device);
			} else {
				// B2. manage device
				device.managed = managed;
				// Here managed is always true. The device leaves the unmanaged list before it
				// joins the managed one.
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().add(device);
				// The list moves and the license change are made in memory before persisting and
				// are not undone if persistDevice throws. The caller then gets a 500 fault while
				// lists and license pool already show the new state.
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).applyLicense(device);
			}
			// update timestamp
			device.updateTimestamp();
			// persist
			storeHandler.persistDevice(device);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}

	// setAgentDeviceManagedBySerialNo
	/**
	 * Set a device managed or unmanaged. The device is moved between the
	 * managed and unmanaged device lists of the agent and its license is
	 * applied or removed. Does nothing unless the SOAP interface configuration
	 * allows setting the managed status. <br>
	 * <br>
	 * Requires customer functions license.
	 * 
	 * @param agentId
	 *            Agent Id of the agent which has the device.
	 * @param serialNo
	 *            Serial Number of the device to be set managed / unmanaged.
	 * @param managed
	 *            true if the device should be managed, false otherwise.
	 */
	@Override
	public void setAgentDeviceManagedBySerialNo(String agentId,
			String serialNo, Boolean managed) throws ServiceFault {
		// check licence
		checkLicenseWarnLog(agentId, serialNo, managed.toString());
		try {
			// try to resolve and get store handler
			AgentRef agent = new AgentRef(this.getAgentByAgentId(agentId));
			NetworkDevice device = this.getAgentAndDeviceBySerialNo(agent,
					serialNo);
			IStoreHandler storeHandler = AgentManager.getInstance()
					.getStoreHandler(agent.getAgent().agentId, 1L);
			// check config
			if (!ConfigManager.getSoapInterfaceConfig().isAllowSetManaged()) {
				// As in the device-id variant, a disabled setting returns silently, but only after
				// agent and device have been resolved.
				return;
			}
			// check if value is unchanged
			if (managed.booleanValue() == device.managed) {
				// return if there is nothing to be done
				return;
			}
			// update in memory data structures (license pool, device handler)
			// B1. unmanage device if it is managed
			if (device.managed == true) {
				// In this branch managed is always false, because an equal value already returned
				// above.
				device.managed = managed;
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.add(device);
				// A device that becomes unmanaged is always left marked unreachable.
				device.isReachable = false;
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).removeLicense(device);
			} else {
				// B2. manage device
				device.managed = managed;
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getUnmanagedDevices()
						.removeById(device);
				AgentManager.getInstance().getDeviceHandler(
						agent.getAgent().agentId).getManagedDevices().add(device);
				// These in-memory changes stay applied even if persistDevice below throws and a
				// 500 fault is returned.
				AgentManager.getInstance().getLicenseHandler(
						agent.getAgent().agentId).applyLicense(device);
			}
			// update timestamp
			device.updateTimestamp();
			// persist
			storeHandler.persistDevice(device);
		} catch (ServiceFault ex) {
			SoapErrorHandler.handleException(ex);
			throw ex;
		} catch (Exception ex) {
			SoapErrorHandler.handleException(ex);
			throw new ServiceFault("500", "Internal Server Error",
					ExceptionUtils.getFullMessage(ex));
		}
	}
}
