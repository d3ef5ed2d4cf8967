package components.server.backend.soap;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.utils.StringUtils;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class CustomerFunctions extends BaseFunctions implements ICustomerFunctions
{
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

			if (sp.supplyPagesCoverage > 0)
			{
				part.supplyPagesCoverage = sp.supplyPagesCoverage;
			}
			if (sp.supplyPagesReach > 0)
			{
				part.supplyPagesReach = sp.supplyPagesReach;
			}

			part.supplyPartNo = sp.supplyPartNo;
			part.supplyPartDescription = sp.supplyPartDescription;
			part.querySupply = sp.querySupply;
			part.orderSupply = sp.orderSupply;
			part.allowInterpolate = sp.allowInterpolate;
			part.forceInterpolate = sp.forceInterpolate;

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

	@Override
	public void setCustomerDeviceManagedByDeviceId(String customerNo, String deviceId, Boolean managed) throws ServiceFault
	{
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

					if (!StringUtils.isNullOrEmpty(comment))
					{
						o.orderRemark = comment;
					}

					o.updateTimestamp();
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

	@Override
	public void setCustomerOrderHandled(String customerNo, String tonerOrderId, String comment) throws ServiceFault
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
}
