package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.common.changedItems.ChangedItem;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.ServiceWidgetData;
import components.common.widget.SupplyWidgetData;
import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.tickets.Ticket;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * SOAP entry points keyed by customer number. Each method resolves the customer's agent and turns
 * any failure into a ServiceFault: 200 when an order or device is unknown, 401 when a device lacks
 * the toner, 590 when the widget service is not booked, and 500 for any other exception.
 */
public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions{
	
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
					if (toner != null) {
						TonerOrder toTonerOrder = toner.tonerOrders.getById(tonerOrder.tonerOrderId);
						if (toTonerOrder != null) {
							// From here on the fields are written to the device's own instance, so
							// the device in memory and the stored order carry the same state.
							tonerOrder = toTonerOrder;
						}
					}
					tonerOrder.deliveryState = deliveryState;
					// A null date keeps the date already stored, while deliveryState and
					// deliveryPerson are always overwritten, even with null.
					if (deliveryDate != null) {
						tonerOrder.deliveryDate = new Timestamp(deliveryDate.getTime());
					}
					tonerOrder.deliveryPerson = deliveryPerson;
					tonerOrder.updateTimestamp();

					store.persistTonerOrder(networkDevice, tonerOrder);
				}
			} else {
				throw new ServiceFault("200", "Order not found", "Function: setAgentOrderComment() Unknown TonerOrderId: " + tonerOrderId + " Agent: " + agent.agentId);
			}
		} catch (ServiceFault e) {
			// ServiceFault is caught ahead of Exception so its own code reaches the caller instead
			// of being wrapped into a 500.
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}		
	}

	@Override
	public void setCustomerExternalTicketId(String customerNo, String ticketId, String externalTicketId) throws ServiceFault {
		checkLicense(customerNo, ticketId, externalTicketId);
		try {
			// The inner handler wraps with the full exception message, while the outer one wraps
			// only with e.toString().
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

	@Override
	public void setCustomerSnmpOIDTotals(String customerNo, boolean useTotalOIDs) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			AgentRef agentRef = new AgentRef(getAgentByCustomerNo(customerNo));
			SnmpConfig snmpConfig = agentRef.getAgent().getAgentHandler().getConfigHandler().getSnmpConfig();
			// This changes the live config object itself, so the flag is already in effect even if
			// the save below fails.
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

	@Override
	public void setCustomerSupplyWidgetDataByDeviceId(String customerNo, String deviceId, String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, deviceId, tonerId);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			// The booking check runs before the device lookup, so an unbooked agent gets 590 even
			// for an unknown deviceId.
			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			// Only managed devices are searched here, unlike the order delivery method, which uses
			// the agent handler's print devices.
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getById(deviceId);
			if (networkDevice != null) {
				Toner toner = networkDevice.printDevice.toners.getById(tonerId);
				if (toner != null) {
					// Any identity fields sent by the caller are overwritten with the values the
					// server holds for this device and toner.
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
					// This must run before the status fields are copied, so the toner stores the
					// text in the device's console language. A null statusMessageValue ends as a
					// 500 before anything is persisted.
					widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);
					toner.statusMessageLong = widgetData.statusMessageLong;
					toner.statusMessageShort = widgetData.statusMessageShort;
					toner.statusMessageValue = widgetData.statusMessageValue.getValue();
					toner.updateTimestamp();
					// The toner is persisted before the message is sent, so a failure while
					// sending reports a 500 even though the toner is already stored.
					store.persistToner(networkDevice, toner);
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

	@Override
	public void setCustomerSupplyWidgetDataBySerialNo(String customerNo, String serialNo, String tonerId, SupplyWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, serialNo, tonerId);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			// If several managed devices share a serial number, getBySerialNo decides which one is
			// used.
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
				// Unlike the deviceId variant, this not-found fault also names the agent.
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
				// Localization comes first, so serviceInfo and serviceInfoShort receive the
				// translated text.
				widgetData.localizeStatusMessages(networkDevice.printDevice.consoleLanguage);
				
				widgetData.deviceDnsName = networkDevice.hostName;
				widgetData.deviceHostName = networkDevice.name;
				widgetData.deviceIp = networkDevice.ipAddress;
				networkDevice.serviceInfo = widgetData.statusMessageLong;
				networkDevice.serviceInfoShort = widgetData.statusMessageShort;
				networkDevice.serviceInfoStatus = widgetData.statusMessageValue.getValue();
				networkDevice.updateTimestamp();
				// The device is stored before the message is sent, so a send failure still leaves
				// the device updated.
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

	@Override
	public void setCustomerServiceWidgetDataBySerialNo(String customerNo, String serialNo, ServiceWidgetData widgetData) throws ServiceFault {
		checkLicense(customerNo, serialNo);
		try {
			Agent agent = getAgentByCustomerNo(customerNo);

			// As in the other widget setters, service 1 must be enabled for the agent before any
			// lookup, otherwise the call fails with 590.
			if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
				throw new ServiceFault("590", "Agent Widget Service not booked", "Agent: " + agent.agentId + " is not allowed to use the Widgetdata Service");
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
			NetworkDevice networkDevice = AgentManager.getInstance().getDeviceHandler(agent.agentId).getManagedDevices().getBySerialNo(serialNo);
			if (networkDevice != null) {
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
