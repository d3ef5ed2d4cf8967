/*
 * Owns every per-agent handler and wires them together. initConfigHandler must run first, because
 * the sync id file, the licence handler and initHandlers all take paths from the config handler.
 * The main store handler is opened lazily from the remembered database config and is closed by
 * clearStoreHandler unless the agent manager keeps stores open. Slot handlers are cached per slot
 * and share its id manager; cleanStoreHandlers closes all of them. The command and session data
 * handlers exist from construction, the others only after their init calls.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IAlertHandler;
import components.agent.interfaces.ICommandHandler;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDefinitionHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.ILicenseHandler;
import components.agent.interfaces.INotificationHandler;
import components.agent.interfaces.ISessionDataHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.configuration.DatabaseConfig;
import components.core.interfaces.IContactHandler;
import components.core.sync.ThinAgentClientList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

/**
 * The handlers of one agent's data on the server. The store handler is opened on demand and,
 * unless the AgentManager keeps stores open, closed again by clearStoreHandler.
 */
public class AgentHandlers implements IAgentHandlers {
	private final String agentId;
	private String syncId;
	private boolean resyncNeeded = false;
	/**
	 * The database config is remembered for lazily opened store handlers and passed on to the
	 * config handler once that handler exists.
	 */
	private DatabaseConfig databaseConfig;

	private ConfigHandler configHandler;
	private IStoreHandler storeHandler;
	/**
	 * Holds the store handlers per caller slot. Entries are created by getStoreHandler(slot) and
	 * removed only by cleanStoreHandlers.
	 */
	private final Map<Long, IStoreHandler> slotHandlers = new ConcurrentHashMap<Long, IStoreHandler>();
	private ContactHandler contactHandler;
	private DeviceHandler deviceHandler;
	private LicenseHandler licenseHandler;
	private NotificationHandler notificationHandler;
	private AlertHandler alertHandler;
	private final CommandHandler commandHandler = new CommandHandler();
	private DefinitionHandler definitionHandler;
	private final SessionDataHandler sessionDataHandler = new SessionDataHandler();
	private ThinAgentClientList thinAgentClients;

	public AgentHandlers(String agentId) {
		this.agentId = agentId;
	}

	@Override
	public String getAgentId() {
		return agentId;
	}

	/**
	 * Requires initConfigHandler to have run, since the path comes from the config handler's
	 * config folder.
	 */
	private File syncIdFile() {
		return new File(configHandler.getConfigPath(), "syncId");
	}

	/** The id of the agent instance that syncs; kept in the agent's config folder. */
	@Override
	public synchronized String getSyncId() {
		// The file is read until a value is obtained. A missing config handler or file, or a
		// failed read, leaves syncId null, and the read is tried again on the next call.
		if (syncId == null && configHandler != null && syncIdFile().exists()) {
			try {
				syncId = new String(Files.readAllBytes(syncIdFile().toPath()), StandardCharsets.UTF_8).trim();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
		return syncId;
	}

	@Override
	public synchronized void setSyncId(String syncId) {
		// The field is set before the write, so if the write fails the new id stays in memory for
		// this instance while the file keeps the old one.
		this.syncId = syncId;
		try {
			Files.write(syncIdFile().toPath(), syncId.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	@Override
	public boolean isResyncNeeded() {
		return resyncNeeded;
	}

	@Override
	public void setResyncNeeded(boolean resyncNeeded) {
		this.resyncNeeded = resyncNeeded;
	}

	@Override
	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
		// Before initConfigHandler there is no config handler; initConfigHandler then applies the
		// remembered config itself.
		if (configHandler != null)
			configHandler.setDatabaseConfig(databaseConfig);
	}

	@Override
	public void initConfigHandler(String agentDataPath) {
		configHandler = new ConfigHandler(agentId, agentDataPath);
		if (databaseConfig != null)
			configHandler.setDatabaseConfig(databaseConfig);
	}

	@Override
	public void initStoreHandler() throws Exception {
		initStoreHandler(databaseConfig);
	}

	@Override
	public synchronized void initStoreHandler(DatabaseConfig databaseConfig) throws Exception {
		// The order of these steps matters. The config is stored first, then the current store is
		// closed regardless of the keep-open setting, and then a new one is opened with no shared
		// id manager.
		setDatabaseConfig(databaseConfig);
		clearStoreHandler(true);
		storeHandler = StoreHandler.getNewInstance(agentId, null, databaseConfig);
	}

	@Override
	public void initLicenseHandler() throws Exception {
		// Needs the config handler, so initConfigHandler must run first.
		licenseHandler = new LicenseHandler(agentId, configHandler.getConfigPath());
	}

	/**
	 * Creates the data handlers. With loadData their data is read from the agent's store and
	 * folders; with readOnly the devices are marked as not editable on the server.
	 */
	@Override
	public void initHandlers(boolean loadData, boolean readOnly, Logger log) throws Exception {
		if (log == null)
			log = LogManager.logger.getLog();
		contactHandler = new ContactHandler(this);
		deviceHandler = new DeviceHandler(this);
		notificationHandler = new NotificationHandler();
		definitionHandler = new DefinitionHandler(configHandler);
		alertHandler = new AlertHandler(agentId);
		// The thin agent client list is read from thinAgentClients.xml in the config folder when
		// that file is present, and otherwise starts empty.
		File thinAgents = new File(configHandler.getConfigPath(), "thinAgentClients.xml");
		thinAgentClients = thinAgents.exists() ? JAXB.unmarshal(thinAgents, ThinAgentClientList.class) : new ThinAgentClientList();
		// Data loads in this order: contacts, devices, notifications (which opens the store
		// handler on demand), then definitions. The licence is applied to the managed devices only
		// if initLicenseHandler ran before.
		if (loadData) {
			contactHandler.load();
			deviceHandler.load();
			notificationHandler.load(getStoreHandler());
			definitionHandler.loadDefinitions();
			if (licenseHandler != null)
				licenseHandler.applyLicense(deviceHandler.getManagedDevices());
			log.fine("Agent: " + agentId + " loaded " + deviceHandler.getPrintDevices().size() + " devices.");
		}
		// The read-only mark is applied whether or not data was loaded.
		if (readOnly)
			deviceHandler.getPrintDevices().setReadOnly(true);
	}

	@Override
	public IConfigHandler getConfigHandler() {
		return configHandler;
	}

	@Override
	public IContactHandler getContactHandler() {
		return contactHandler;
	}

	@Override
	public IDeviceHandler getDeviceHandler() {
		return deviceHandler;
	}

	@Override
	public synchronized IStoreHandler getStoreHandler() throws Exception {
		// The main store opens on first use, or after it was cleared, using the remembered
		// database config.
		if (storeHandler == null)
			initStoreHandler();
		return storeHandler;
	}

	/** A store handler of its own for a caller (slot), sharing the id manager of the main one. */
	@Override
	public synchronized IStoreHandler getStoreHandler(long slot) throws Exception {
		// Creating a slot handler first opens the main store if needed, since its id manager is
		// shared. The same handler is returned for that slot until cleanStoreHandlers runs.
		IStoreHandler h = slotHandlers.get(slot);
		if (h == null) {
			h = StoreHandler.getNewInstance(agentId, getStoreHandler().getStore().getIdManager(), databaseConfig);
			slotHandlers.put(slot, h);
		}
		return h;
	}

	private synchronized void clearStoreHandler(boolean always) throws Exception {
		// With always false the store is closed only when the agent manager does not keep stores
		// open; with always true it is closed in every case.
		if (storeHandler != null && (always || !AgentManager.getInstance().isKeepStoresOpen())) {
			storeHandler.close();
			storeHandler = null;
		}
	}

	@Override
	public void clearStoreHandler() throws Exception {
		clearStoreHandler(false);
	}

	@Override
	public synchronized void cleanStoreHandlers() throws Exception {
		// Slot handlers are closed and dropped first; after that the main store is closed, even
		// when stores are kept open.
		for (IStoreHandler h : slotHandlers.values())
			h.close();
		slotHandlers.clear();
		clearStoreHandler(true);
	}

	@Override
	public ILicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

	@Override
	public INotificationHandler getNotificationHandler() {
		return notificationHandler;
	}

	@Override
	public IAlertHandler getAlertHandler() {
		return alertHandler;
	}

	@Override
	public ICommandHandler getCommandHandler() {
		return commandHandler;
	}

	@Override
	public IDefinitionHandler getDefinitionHandler() {
		return definitionHandler;
	}

	@Override
	public ISessionDataHandler getSessionDataHandler() {
		return sessionDataHandler;
	}

	@Override
	public ThinAgentClientList getThinAgentClients() {
		return thinAgentClients;
	}

	@Override
	public void setThinAgentClients(ThinAgentClientList thinAgentClients) {
		this.thinAgentClients = thinAgentClients;
	}
}
