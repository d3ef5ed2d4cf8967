package components.server.backend.soap;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.exceptions.ExceptionUtils;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.core.contacts.Customer;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LicenseManager;
import components.server.manager.ServerManager;

import com.sun.net.httpserver.HttpPrincipal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Principal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;

/**
 * The helpers of the SOAP functions: the interface licence check with the call log, the SOAP
 * user and its agents, the lookups of agents, devices and tickets (each failing with a
 * ServiceFault), and the handling of fetched orders. Fault codes: 100 unknown agent, customer or
 * contract number, 110 missing parameter, 120 unknown SOAP user, 200 unknown device or ticket or a
 * hidden pack order, 1000 no interface licence.
 */
public abstract class BaseFunctions {

	@Resource
	private WebServiceContext wsContext;

	/** date and time in log texts; one instance serves all calls, so formatting is serialized */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss") {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	/** characters that XML 1.0 cannot carry; devices report them in SNMP strings now and then */
	private static final Pattern XML_INVALID = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]");

	/* licence check and call log */

	protected void checkLicense() throws ServiceFault {
		check(Level.FINE, "");
	}

	protected void checkLicense(String key, String param) throws ServiceFault {
		check(Level.FINE, key, param);
	}

	protected void checkLicense(String key, String param1, String param2) throws ServiceFault {
		check(Level.FINE, key, param1, param2);
	}

	protected void checkLicense(String key, String param1, String param2, String param3) throws ServiceFault {
		check(Level.FINE, key, param1, param2, param3);
	}

	/**
	 * For calls that change the device state: the call is logged as a warning.
	 */
	protected void checkLicenseWarnLog(String key, String param1, String param2) throws ServiceFault {
		check(Level.WARNING, key, param1, param2);
	}

	/**
	 * Logs the SOAP method (the caller of checkLicense) with its arguments, then fails with 1000
	 * when the server has no licence for this interface (the Success interface has its own).
	 */
	private void check(Level level, String... params) throws ServiceFault {
		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
		LogManager.logger.getLogInterface().log(level, "SOAP " + method + "(" + String.join(", ", params) + ") by " + getUserName());
		boolean licensed = (this instanceof ISuccess) ? LicenseManager.getInstance().isSuccessEnabled() : LicenseManager.getInstance().isInterfaceEnabled();
		if (!licensed) {
			throw new ServiceFault("1000", "No Soap Interface License found", "Invalid Service License");
		}
	}

	protected void checkParameter(String name, String value) throws ServiceFault {
		if (StringUtils.isNullOrEmpty(value)) {
			throw new ServiceFault("110", "Missing Parameter", "Parameter required: " + name);
		}
	}

	protected void checkParameter(String name, Date value) throws ServiceFault {
		if (value == null) {
			throw new ServiceFault("110", "Missing Parameter", "Parameter required: " + name);
		}
	}

	/* SOAP user and agents */

	private String getUserName() {
		Principal p = wsContext == null ? null : wsContext.getUserPrincipal();
		// basic auth gives "realm:user" as the name
		return p == null ? "" : p instanceof HttpPrincipal ? ((HttpPrincipal) p).getUsername() : p.getName();
	}

	/**
	 * The login of the client that the SOAP call was authenticated with.
	 */
	protected UserLogin getUser() throws ServiceFault {
		UserLogin user = null;
		try {
			user = ContactManager.getInstance().getClient().logins.getByLogin(getUserName());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (user == null) {
			throw new ServiceFault("120", "Unknown User", "No login for SOAP user: " + getUserName());
		}
		return user;
	}

	/**
	 * The agents the SOAP user may reach (all when none are assigned to it).
	 */
	protected List<Agent> getUserAgents() throws Exception {
		return ServerManager.getInstance().getAgents().getByUser(getUser());
	}

	private Agent findAgent(Function<Agent, Boolean> match, String text) throws Exception {
		for (Agent agent : getUserAgents().toArray(new Agent[0])) {
			if (match.apply(agent)) {
				if (agent.dbFail) {
					throw new ServiceFault("100", "Agent not available", "Data of Agent " + agent.agentId + " not loaded");
				}
				return agent;
			}
		}
		throw new ServiceFault("100", "Agent not found", text);
	}

	protected Agent getAgentByAgentId(String agentId) throws Exception {
		return findAgent(a -> a.agentId.equals(agentId), "Unknown AgentId: " + agentId);
	}

	protected Agent getAgentByCustomerNo(String customerNo) throws Exception {
		return findAgent(a -> !StringUtils.isNullOrEmpty(customerNo) && customerNo.equals(a.getCustomerNo()), "Unknown CustomerNo: " + customerNo);
	}

	/**
	 * The agent with a device of this contract number. The device argument is not filled in.
	 */
	protected Agent getAgentByContractNo(String contractNo, NetworkDevice device) throws Exception {
		return findAgent(a -> !StringUtils.isNullOrEmpty(contractNo) && !a.dbFail && findDevice(a, d -> contractNo.equals(d.contractNo)) != null,
				"Unknown ContractNo: " + contractNo);
	}

	/**
	 * The agent and the other agents of its customer number, the agent itself first.
	 */
	protected List<Agent> getLinkedAgents(Agent agent) throws Exception {
		List<Agent> result = new ArrayList<>();
		result.add(agent);
		String customerNo = agent.getCustomerNo();
		if (!StringUtils.isNullOrEmpty(customerNo)) {
			for (Agent a : getUserAgents().toArray(new Agent[0])) {
				if (a != agent && !a.dbFail && customerNo.equals(a.getCustomerNo())) {
					result.add(a);
				}
			}
		}
		return result;
	}

	/**
	 * The customer of an agent as the server's agent list holds it (the agent interface answers
	 * from the agent's own contacts instead).
	 */
	public Customer getAgentCustomer(String agentId) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			return getAgentByAgentId(agentId).customer;
		} catch (ServiceFault e) {
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/* devices and tickets: searched in the agent and its linked agents; the reference is moved to the owner */

	private static NetworkDevice findDevice(Agent agent, Function<NetworkDevice, Boolean> match) {
		IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
		for (List<NetworkDevice> list : List.of(handler.getManagedDevices(), handler.getUnmanagedDevices())) {
			for (NetworkDevice d : list.toArray(new NetworkDevice[0])) {
				if (match.apply(d)) {
					return d;
				}
			}
		}
		return null;
	}

	private NetworkDevice findLinkedDevice(AgentRef agentRef, Function<NetworkDevice, Boolean> match, String text) throws Exception {
		for (Agent a : getLinkedAgents(agentRef.getAgent())) {
			NetworkDevice d = findDevice(a, match);
			if (d != null) {
				agentRef.setAgent(a);
				return d;
			}
		}
		throw new ServiceFault("200", "Device not found", text + " Agent: " + agentRef.getAgent().agentId);
	}

	protected NetworkDevice getAgentAndDeviceByDeviceId(AgentRef agentRef, String deviceId) throws Exception {
		return findLinkedDevice(agentRef, d -> d.deviceId != null && d.deviceId.equals(deviceId), "Unknown DeviceId: " + deviceId);
	}

	protected NetworkDevice getAgentAndDeviceBySerialNo(AgentRef agentRef, String serialNo) throws Exception {
		return findLinkedDevice(agentRef, d -> d.printDevice != null && !StringUtils.isNullOrEmpty(serialNo) && serialNo.equals(d.printDevice.serialNo),
				"Unknown SerialNo: " + serialNo);
	}

	protected NetworkDevice getAgentAndDeviceByServiceId(AgentRef agentRef, String serviceId) throws Exception {
		return findLinkedDevice(agentRef, d -> d.printDevice != null && !StringUtils.isNullOrEmpty(serviceId) && serviceId.equals(d.printDevice.serviceId),
				"Unknown ServiceId: " + serviceId);
	}

	protected Ticket getAgentAndTicketByTicketId(AgentRef agentRef, String ticketId) throws Exception {
		for (Agent a : getLinkedAgents(agentRef.getAgent())) {
			Ticket t = AgentManager.getInstance().getStoreHandler(a.agentId, 1L).getTicket(ticketId);
			if (t != null) {
				agentRef.setAgent(a);
				return t;
			}
		}
		throw new ServiceFault("200", "Ticket not found", "Unknown TicketId: " + ticketId + " Agent: " + agentRef.getAgent().agentId);
	}

	/**
	 * Removes characters that XML cannot carry from the texts a device reported (SNMP strings), so
	 * the answer can be marshalled: the device, with printDevice its printer data and with toners
	 * its supplies.
	 */
	protected void cleanDeviceMibData(NetworkDevice device, boolean printDevice, boolean toners) throws Exception {
		cleanStrings(device);
		if (device.printDevice != null) {
			if (printDevice) {
				cleanStrings(device.printDevice);
			}
			if (toners) {
				for (Toner t : device.printDevice.toners.toArray(new Toner[0])) {
					cleanStrings(t);
				}
			}
		}
	}

	private static void cleanStrings(Object o) throws IllegalAccessException {
		for (Field f : o.getClass().getFields()) {
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				String v = (String) f.get(o);
				if (v != null && XML_INVALID.matcher(v).find()) {
					f.set(o, XML_INVALID.matcher(v).replaceAll(""));
				}
			}
		}
	}

	/* orders */

	/**
	 * Pack orders are kept from the ERP when the server runs with -Dsoap.hidePackorders=true.
	 */
	protected boolean isHidePackorders() {
		return Boolean.getBoolean("soap.hidePackorders");
	}

	/** a single pack order is reported as not found */
	protected void hidePackorders(TonerOrder order) throws ServiceFault {
		if (order != null && order.packOrder) {
			throw new ServiceFault("200", "Order not found", "Unknown OrderId: " + order.tonerOrderId);
		}
	}

	/** pack orders are taken out of the list */
	protected void hidePackorders(TonerOrderList orders) throws InterruptedException {
		orders.getWriteLock();
		try {
			orders.removeIf(o -> o.packOrder);
		} finally {
			orders.releaseWriteLock();
		}
	}

	/**
	 * The device's own copy of an order when it holds one, so memory and store stay alike.
	 */
	private static TonerOrder liveOrder(NetworkDevice device, TonerOrder order) throws InterruptedException {
		if (device.printDevice != null) {
			Toner toner = device.printDevice.toners.getById(order.tonerId);
			if (toner != null && toner.tonerOrders.getById(order.tonerOrderId) != null) {
				return toner.tonerOrders.getById(order.tonerOrderId);
			}
		}
		return order;
	}

	/**
	 * Sets the pushed flag of an order fetched by the ERP and saves it.
	 */
	protected void markHandled(Agent agent, NetworkDevice device, TonerOrder order) throws Exception {
		TonerOrder target = liveOrder(device, order);
		order.tonerOrderPushed = true;
		target.tonerOrderPushed = true;
		target.updateTimestamp();
		AgentManager.getInstance().getStoreHandler(agent.agentId, 1L).persistTonerOrder(device, target);
		logMarkedOrder(target, "Agent: " + agent.agentId + " --> ERP setting order pushed");
	}

	protected void markHandled(Agent agent, TonerOrderList orders) throws Exception {
		IDeviceHandler handler = AgentManager.getInstance().getDeviceHandler(agent.agentId);
		for (TonerOrder o : orders.toArray(new TonerOrder[0])) {
			NetworkDevice device = handler.getManagedDevices().getById(o.deviceId);
			if (device == null) {
				device = handler.getUnmanagedDevices().getById(o.deviceId);
			}
			if (device == null) {
				LogManager.logger.getLogInterface().warning("Agent: " + agent.agentId + " order " + o.tonerOrderId + " not marked, unknown DeviceId: " + o.deviceId);
				continue;
			}
			markHandled(agent, device, o);
		}
	}

	private static String orderText(TonerOrder o) {
		return " OrderId: " + o.tonerOrderId + " DeviceId: " + o.deviceId + " TonerId: " + o.tonerId + " PartNo: " + o.partNo
				+ " Amount: " + o.orderAmount + " Pushed: " + o.tonerOrderPushed + " ErpHandled: " + o.erpHandled;
	}

	protected void logFetchedOrder(TonerOrder order, String text) {
		if (ConfigManager.getSoapInterfaceConfig().isLogFetchedOrders()) {
			LogManager.logger.getLogInterface().info(text + orderText(order));
		}
		if (ConfigManager.getSoapInterfaceConfig().isLogFetchedOrdersInOrderLog()) {
			LogManager.logger.getLogOrder().info(text + orderText(order));
		}
	}

	protected void logFetchedOrders(TonerOrderList orders, String text) {
		for (TonerOrder o : orders.toArray(new TonerOrder[0])) {
			logFetchedOrder(o, text);
		}
	}

	protected void logMarkedOrder(TonerOrder order, String text) {
		if (ConfigManager.getSoapInterfaceConfig().isLogMarkedOrders()) {
			LogManager.logger.getLogInterface().info(text + orderText(order));
		}
	}

	/**
	 * Sets the ERP flag (and the remark, when given) of every order of a run; a run without orders
	 * changes nothing.
	 */
	protected void forceOrderRunErpFlagged(Agent agent, String orderRunId, String comment, boolean erpHandled) throws Exception {
		IStoreHandler sh = AgentManager.getInstance().getStoreHandler(agent.agentId, 1L);
		List<String> ids = new ArrayList<>();
		try (PreparedStatement ps = sh.getStore().getDataStore().connection.prepareStatement("SELECT tonerOrderId FROM tonerorders WHERE orderRunId = ?")) {
			ps.setString(1, orderRunId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getString(1));
				}
			}
		}
		for (String id : ids) {
			TonerOrder o = sh.getTonerOrder(id);
			NetworkDevice device = o == null ? null : AgentManager.getInstance().getDeviceHandler(agent.agentId).getPrintDevices().getById(o.deviceId);
			if (device == null) {
				continue;
			}
			o = liveOrder(device, o);
			o.erpHandled = erpHandled;
			if (!StringUtils.isNullOrEmpty(comment)) {
				o.orderRemark = comment;
			}
			o.updateTimestamp();
			sh.persistTonerOrder(device, o);
			logMarkedOrder(o, "Agent: " + agent.agentId + " --> ERP flagging order run " + orderRunId);
		}
	}

	/* date literals of an agent store (its timestamp pattern) */

	private static String format(AgentStore store, Date date) {
		return new SimpleDateFormat(store.getDataStore().timestampFormat).format(date);
	}

	private static Calendar dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** the date itself, or with endOfDay the last millisecond of its day */
	protected String dateToTimestampString(AgentStore store, Date date, boolean endOfDay) {
		if (!endOfDay) {
			return format(store, date);
		}
		Calendar c = dayStart(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		return format(store, c.getTime());
	}

	/** the day of date: its start for a start counter, else its last millisecond */
	protected String dateToDatestampString(AgentStore store, Date date, boolean startCounter) {
		return startCounter ? format(store, dayStart(date).getTime()) : dateToTimestampString(store, date, true);
	}

	/** the start of the day that lies days before today (0: today) */
	protected String daysToTimestampString(AgentStore store, int days) {
		Calendar c = dayStart(new Date());
		c.add(Calendar.DAY_OF_MONTH, -days);
		return format(store, c.getTime());
	}
}
