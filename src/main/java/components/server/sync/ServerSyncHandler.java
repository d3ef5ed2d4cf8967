package components.server.sync;

import com.sun.mail.util.FolderClosedIOException;

import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.agent.sync.AgentSyncData;
import components.agent.sync.MarkMailSync;
import components.agent.sync.TicketSyncData;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.license.LicenseInfo;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.services.AgentServiceLink;
import components.base.services.AgentServiceLinkList;
import components.base.thread.CustomThreadFactoryBuilder;
import components.base.utils.FileSplitter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.configuration.DatabaseConfig;
import components.common.events.AgentEvent;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.common.mail.store.MailUtils;
import components.common.net.ThrottledInputStream;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objects.IntValue;
import components.core.configuration.SyncConfig;
import components.core.contacts.Client;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.definition.DeviceDefinitionUpdater;
import components.core.device.tickets.TicketList;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEventList;
import components.core.interfaces.IContactHandler;
import components.core.sync.RemoteCommandList;
import components.core.sync.SyncModes;
import components.server.agentdata.Agent;
import components.server.backend.sync.Sync;
import components.server.configuration.SystemConfig;
import components.server.interfaces.InterfaceUpdateThread;
import components.server.locale.ThreadLocalizer;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LicenseManager;
import components.server.manager.LockManager;
import components.server.manager.QueueManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.notifications.SyncData;
import components.server.update.UpdateUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Instances come only from getNewInstance, which binds the agent id and fixes whether archives are
 * encrypted; the instance methods then build on each other's state (syncData, storeHandler,
 * localChangedItems), so calls on one instance depend on what earlier calls left behind.
 */
public class ServerSyncHandler {

	/**
	 * Set by openAgentStore and reset to null by closeAgentStore; most export and import steps
	 * dereference it without a null check, so they rely on openAgentStore having run first.
	 */
	private IStoreHandler storeHandler = null;
	/**
	 * Data of the current run: built by buildAgentSyncData for downstream, or handed in by
	 * handleReceivedData for upstream; every import method reads job id, paths and data lists from
	 * it.
	 */
	private AgentSyncData syncData;
	/**
	 * Server-side object changes since the agent's last up-sync, filled in handleReceivedData for
	 * non-forced archives; the merge calls such as syncPropertyChanges and the list Sync methods
	 * weigh them against the agent's changedItems. It stays an empty list on forced archives.
	 */
	private ObjectChangesList localChangedItems = null;
	private String agentId;
	/**
	 * Matches one chunk of a split archive, a name with text after .scd such as
	 * agentdata_x.scd.001; used to pick chunk attachments out of multipart mails.
	 */
	private static Pattern agentMultiDataPattern = Pattern.compile("agentdata.*\\.scd\\..*");
	/**
	 * Matches a whole archive name ending in .scd; because matches() needs the whole string, a
	 * chunk name like agentdata_x.scd.001 fails here and only passes the multi pattern above.
	 */
	private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");
	/**
	 * Lowest agent version the server accepts: sent to the agent as syncRequiredVersion and
	 * compared with the incoming agentVersion in handleReceivedData, where an older agent gets
	 * result code 3.
	 */
	private static String requiredAgentVersion = "2.1.6";
	/**
	 * Set only by receiveFromRequest and receiveFromPushRequest; when non-null, sendKeepAlive
	 * writes progress text into this response while the import runs.
	 */
	private HttpServletResponse response = null;
	private boolean useKeepAlive = true;
	/**
	 * Starts true and is switched off for good on this instance by the first forced runSync;
	 * buildAgentSyncData passes its negation to cloneForSync for every exported device.
	 */
	private boolean serverSync = true;
	/**
	 * Decided in getNewInstance from the sync mode; buildAgentSyncData turns it into the crypt
	 * flags only for agent builds 1070 and later.
	 */
	private boolean cryptData = false;
	/**
	 * Archive format written downstream. Version 1 puts devices inline in the list file; version 2
	 * writes each device to its own XML file under deviceData and sends only the ids.
	 * buildAgentSyncData drops the value to 1 for agents with no build or a build below 1056.
	 */
	private static final int syncVersion = 2;
	private static final int forcedSyncVersion = 2;
	/**
	 * When false, the HTTP receivers delete the unpacked data folder after handling; they copy it
	 * into a local keepArchives flag and test that in their finally blocks.
	 */
	public static final boolean keepSyncArchives = false;

	/**
	 * Only clears references and logs; the store handler is not closed here, so callers still need
	 * closeAgentStore.
	 */
	@Override
	protected void finalize() throws Throwable {
		syncData = null;
		localChangedItems = null;
		LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " ServerSyncHandler finalized."));
		super.finalize();
	}

	private static SystemConfig getSystemConfig() {
		return ConfigManager.getSystemConfig();
	}

	/**
	 * Synchronized accessors for the current run's data; runSync reads the build timestamp through
	 * getSyncData after sending, while the other methods read the field directly.
	 */
	public synchronized AgentSyncData getSyncData() {
		return syncData;
	}

	public synchronized void setSyncData(AgentSyncData syncData) {
		this.syncData = syncData;
	}

	/**
	 * Private so that every instance goes through getNewInstance, which sets agentId and
	 * cryptData.
	 */
	private ServerSyncHandler() {

	}

	/**
	 * Reads the agent's sync config once to decide encryption: HTTPS sets cryptData false, HTTP
	 * and e-mail encrypt unless the config disables it, and any other mode keeps the default
	 * false. E.g. mode HTTP with disableEncrypt false gives cryptData true; the same with
	 * disableEncrypt true gives false.
	 */
	public static ServerSyncHandler getNewInstance(String agentId) {
		ServerSyncHandler instance = new ServerSyncHandler();
		instance.agentId = agentId;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		switch (SyncModes.get(syncConfig.getSyncMode())) {
		case HTTPS:
			instance.cryptData = false;
			break;
		case HTTP:
			instance.cryptData = !syncConfig.isDisableEncrypt();
			break;
		case eMail:
			instance.cryptData = !syncConfig.isDisableEncrypt();
			break;
		default:
			break;
		}
		LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " new ServerSyncHandler initialized."));
		return instance;
	}

	/**
	 * Drops any previous handler through closeAgentStore first, so the holder's cached store
	 * handler is cleared before a fresh one is fetched from AgentManager.
	 */
	public void openAgentStore() throws Exception {
		if (storeHandler != null)
			closeAgentStore();

		storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
	}

	/**
	 * A no-op when nothing is open; otherwise forgets the handler and tells the agent's handler
	 * holder to clear its store handler, so the next openAgentStore gets a new one.
	 */
	public void closeAgentStore() throws Exception {
		if (storeHandler == null)
			return;

		storeHandler = null;
		AgentManager.getInstance().getAgentHandlerHolder(agentId).clearStoreHandler();
	}

	/**
	 * Downstream sync. After the server key check it skips, with only a log entry, when the agent
	 * has no licence or bidirectional sync is not set up. Otherwise it builds the archive, sends
	 * it, and when sending reports true stamps the agent with the build time as its new down-sync
	 * time and persists it. The store is opened before building and closed in finally; any failure
	 * is logged with the job id and rethrown.
	 */
	public void runSync(boolean force) throws Exception {
		LicenseManager.getInstance().checkKeys();
		Agent agent = ServerManager.getInstance().getAgent(agentId);
		if (!agent.hasLicense) {
			LogManager.logger.getLogSync().warning(new String(
					"Agent: " + agent.agentId + "Skipped Syncdata processing. Agent has no valid License."));
		} else if (!ConfigManager.getSyncConfig().checkBIDIConfig(agentId)) {
			LogManager.logger.getLogSync().info(new String("Agent: " + agent.agentId
					+ " Agentdata synchronisation not correctly setup. Skipping Downstream Agent synchronisation."));
		} else {
			// A forced run switches serverSync off for this instance, which changes the flag that
			// cloneForSync receives in this and any later export.
			if (serverSync && force)
				serverSync = false;

			if (force)
				LogManager.logger.getLogSync().info(
						new String("Agent: " + agent.agentId + " Starting full Downstream Agent synchronisation."));
			else
				LogManager.logger.getLogSync()
						.info(new String("Agent: " + agent.agentId + " Starting Downstream Agent synchronisation."));
			// Opened before building because buildAgentSyncData reads the store version, fix
			// level, object changes, orders, tickets and events through storeHandler.
			openAgentStore();
			try {
				// Job id -1 marks a run that is not tied to a sync job; it shows up as JobId:-1 in
				// the log lines below.
				buildAgentSyncData(force, -1);
				if (force)
					LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
							+ " Full Agent Syncdata successfully generated."));
				else
					LogManager.logger.getLogSync().info(new String(
							"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Agent Syncdata successfully generated."));
				// sendAgentData returns true in every branch, so the agent's timestamps are
				// updated and persisted whether or not anything was queued.
				if (sendAgentData()) {
					agent.updateTimestamp();
					// Uses the timestamp taken when the data was built, not the time of sending;
					// the next non-forced export filters on recordTimestamp newer than this value.
					agent.updateDownSyncTimestamp(getSyncData().syncTimestamp);
					StoreManager.getInstance().persistAgent(agent);
				}
				if (force)
					LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
							+ " Finished Downstream Full Agent synchronisation."));
				else
					LogManager.logger.getLogSync().info(new String(
							"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Finished Downstream Agent synchronisation."));
			} catch (Exception e) {
				LogManager.logger.getLogSync()
						.severe(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Downstream synchronisation failed."));
				throw e;
			} finally {
				// Closing in finally clears the holder's store handler whether the build or the
				// send failed.
				closeAgentStore();
			}
		}
	}

	/**
	 * Stores one ticket, and the device's alerts when they are sent, for an agent. Returns
	 * IntValue 0 on success, 1 when the agent has no licence and 3 when the ticket data has no
	 * agent id. When no device matches the ticket's device id, nothing is persisted and the result
	 * is still 0.
	 */
	public IntValue syncTicket(TicketSyncData ticketData) throws Exception {
		Agent agent = null;
		try {
			LicenseManager.getInstance().checkKeys();
			if (!StringUtils.isNullOrEmpty(ticketData.agentId)) {
				agent = ServerManager.getInstance().getAgent(agentId);
				if (!agent.hasLicense) {
					LogManager.logger.getLogSync().warning(
							new String("Agent: " + agentId + " Skipped Ticketdata processing. Agent has no valid License."));
					return new IntValue(1, new String(String.format(ThreadLocalizer.getRestLocalizer().agentNoLicense, agentId)));
				}
				LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " Processing TicketData."));
				IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(ticketData.agentId);
				openAgentStore();
				// forceUpdate is raised on the store while persisting; the finally block lowers it
				// again before closing, on every return path.
				storeHandler.getStore().forceUpdate = true;
				NetworkDevice device = agentHandler.getDeviceHandler().getDeviceById(ticketData.ticket.deviceId);
				if (device != null) {
					if (ticketData.alerts != null) {
						// Merges the incoming alerts into the device's in-memory alert list before
						// persisting them, so memory and store hold the same set.
						device.printDevice.alerts.sync(ticketData.alerts);
						storeHandler.persistAlerts(device, true);
					}
					storeHandler.persistTicket(ticketData.ticket, true);
				}
			} else {
				LogManager.logger.getLogSync().warning(new String("Invalid Ticketdata received - missing agentId"));
				return new IntValue(3, new String("Invalid Ticketdata received - missing agentId"));
			}
		} finally {
			if (storeHandler != null)
				storeHandler.getStore().forceUpdate = false;
			closeAgentStore();
		}
		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " Ticketdata successfully processed"));
		return new IntValue(0, "");
	}

	/**
	 * Same result codes as syncTicket, but the event is persisted through StoreManager and no
	 * agent store is opened; the finally block only resets a store handler still set from an
	 * earlier call on this instance.
	 */
	public IntValue syncEvent(AgentEvent eventData) throws Exception {
		Agent agent = null;
		try {
			LicenseManager.getInstance().checkKeys();
			if (!StringUtils.isNullOrEmpty(eventData.agentId)) {
				agent = ServerManager.getInstance().getAgent(agentId);
				if (!agent.hasLicense) {
					LogManager.logger.getLogSync().warning(
							new String("Agent: " + agentId + " Skipped Eventdata processing. Agent has no valid License."));
					return new IntValue(1, String.format(ThreadLocalizer.getRestLocalizer().agentNoLicense, agentId));
				}
				LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " Processing Eventdata."));
				StoreManager.getInstance().persistEvent(eventData, true);
			} else {
				LogManager.logger.getLogSync().warning(new String("Invalid Eventdata received - missing agentId"));
				return new IntValue(3, new String("Invalid Eventdata received - missing agentId"));
			}
		} finally {
			if (storeHandler != null)
				storeHandler.getStore().forceUpdate = false;
			closeAgentStore();
		}
		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " Eventdata successfully processed"));
		return new IntValue(0, "");
	}

	/**
	 * Turns the build string into a number, with 0 for null or empty, so an unknown build counts
	 * as older than every threshold that uses it. A non-numeric string throws
	 * NumberFormatException.
	 */
	private int getAgentBuild(String agentBuild) {
		int build = 0;
		if (!StringUtils.isNullOrEmpty(agentBuild))
			build = Integer.parseInt(agentBuild);
		return build;
	}

	/**
	 * Deletes object-change rows for named properties when the agent build is below the threshold
	 * of that group, so those rows never reach the export. The thresholds stack: build 1050 is
	 * below 1066, 1062 and 1058 and loses those three groups, but keeps the 1048 and 1036 ones.
	 * Each group has its own try with an empty catch, so a failing statement only skips the rest
	 * of its own group.
	 */
	private void cleanSyncProperties(String agentBuild) {
		int build = getAgentBuild(agentBuild);
		if (build < 1066) {
			try {
				storeHandler.getStore().execStatement(
						new String("delete from objectchanges where property = 'receiveEventNotifications'"));
				storeHandler.getStore().execStatement(
						new String("delete from objectchanges where property = 'suppressedEventsLevel'"));
				storeHandler.getStore().execStatement(
						new String("delete from objectchanges where property = 'inconsistentEventsLevel'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'eventState'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'inactive'"));
			} catch (Exception e) {
			}
		}
		if (build < 1062) {
			try {
				storeHandler.getStore().execStatement(
						new String("delete from objectchanges where property = 'assignManufacturer'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'externalTicketId'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'erpHandled'"));
			} catch (Exception e) {
			}
		}
		if (build < 1058) {
			try {
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'floor'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'building'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'room'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'cmanufacturer'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'cmodel'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'reference1'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'reference2'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'reference3'"));
			} catch (Exception e) {
			}
		}
		if (build < 1048) {
			try {
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'supplyInfo'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'supplyInfoShort'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'serviceInfoShort'"));
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'useStatusWidget'"));
			} catch (Exception e) {
			}
		}
		if (build < 1036) {
			try {
				storeHandler.getStore().execStatement(new String("delete from objectchanges where property = 'servicePartner'"));
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds the downstream archive. It fills the AgentSyncData header, decides whether a delta
	 * export is possible, collects changed configs, contacts and devices, copies template, alert
	 * and definition folders, writes the list file, zips the export folder into a separate archive
	 * folder and deletes the export folder. openAgentStore must have run because the store is read
	 * throughout. On return syncData.dataArchive names the .scd file that sendAgentData mails.
	 */
	public void buildAgentSyncData(boolean force, long jobId) throws Exception {
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		Agent agent = ServerManager.getInstance().getAgent(agentId);

		syncData = new AgentSyncData();
		syncData.forced = force;
		syncData.syncJobId = jobId;
		syncData.syncVersion = syncVersion;
		// Both constants are 2, so this assignment keeps the value; the build test below can still
		// lower it to 1.
		if (syncData.forced)
			syncData.syncVersion = forcedSyncVersion;
		// test for small agent build
		if (StringUtils.isNullOrEmpty(agent.agentBuild))
			syncData.syncVersion = 1;
		else {
			// E.g. build 1055 gives version 1 with devices inlined in the list file, while build
			// 1056 keeps version 2. A non-numeric build throws here and aborts the export.
			if (Integer.parseInt(agent.agentBuild) < 1056)
				syncData.syncVersion = 1;
		}
		syncData.agentId = AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().getAgentId();
		syncData.syncId = agentHandler.getSyncId();
		syncData.serverId = ConfigManager.getServerConfig().getServerId();
		// Snapshot time for this run; it names the data file and archive and becomes the agent's
		// down-sync timestamp in runSync.
		syncData.syncTimestamp = new Timestamp((new Date()).getTime());
		syncData.agentVersion = agent.agentVersion;
		syncData.agentBuild = agent.agentBuild;
		syncData.lastDownSync = agent.downSyncTimestamp;
		syncData.lastUpSync = agent.upSyncTimestamp;
		syncData.syncRequiredVersion = requiredAgentVersion;
		syncData.serverVersion = RuntimeUtils.getInstance().getPackage("server.service").implementationVersion;
		syncData.agentDbVersion = storeHandler.getStore().getVersion();
		syncData.agentDbFixLevel = storeHandler.getStore().getFixLevel();
		// The full-sync request flag is copied into the data now and reset on the config handler
		// at the end of the build.
		syncData.requestFullUpdate = AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();
		syncData.historyDays = ConfigManager.getSystemConfig().getHistoryDays();

		// The delta export needs an earlier upload: without an up-sync timestamp or a sync mode on
		// the agent nothing is exported and the agent is asked for a full update instead.
		boolean upSyncPossible = true;
		boolean definitionUpSyncPossible = true;
		if (agent.upSyncTimestamp == null)
			upSyncPossible = false;
		if (StringUtils.isNullOrEmpty(agent.syncMode))
			upSyncPossible = false;
		if (!agentHandler.getDefinitionHandler().isDefinitionsAvailable())
			definitionUpSyncPossible = false;
		else {
			// This licence test is nested under the definitions check, so it runs only when
			// definitions are available and the sync mode is disabled; then an agent without any
			// licence also blocks the export. Lookup errors are logged and leave the flag
			// unchanged.
			if (agent.getAgentHandler().getConfigHandler().getSyncConfig().getSyncMode() == SyncModes.disabled.getValue()) {
				// sync is disabled check agent licensed status
				try {
					if (agentHandler.getLicenseHandler().getAgentLicenses().getLicenses().size() == 0)
						upSyncPossible = false;
				} catch (Exception ex) {
					// ignore exception in agent keys check
					AgentErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
				}
			}
		}
		// Created on every run, even when nothing is exported, because the list file is written
		// into it and the archive is zipped from it below.
		syncData.exportPath = Files.createTempDirectory(Paths.get(getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString();
		if (upSyncPossible) {
			String filter = "";
			// Runs before the object changes are read, so the deleted rows are not part of
			// changedItems.
			cleanSyncProperties(agent.agentBuild);
			if (!force) {
				// Delta filter on rows newer than the last down-sync, formatted in the store's own
				// timestamp format. Forced runs and a first run, with no down-sync yet, leave the
				// filter empty and export every row.
				if (syncData.lastDownSync != null) {
					filter = new String(String.format("(recordTimestamp > '%s')",
							new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastDownSync)));
				}
			}

			// changedItems is filled first because every needsSync and getUnsynced call below
			// decides by it.
			storeHandler.fillObjectChanges(syncData.changedItems, filter, "", 0, 0);

			// Each config is attached only when needsSync reports a change against changedItems
			// and the last down-sync; configs without changes stay null in syncData.
			if (agentHandler.getConfigHandler().getAgentConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.agentConfig = agentHandler.getConfigHandler().getAgentConfig();
			if (agentHandler.getConfigHandler().getDatabaseConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.databaseConfig = agentHandler.getConfigHandler().getDatabaseConfig();
			if (agentHandler.getConfigHandler().getMibConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.mibConfig = agentHandler.getConfigHandler().getMibConfig();
			if (agentHandler.getConfigHandler().getNetworkConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.networkConfig = agentHandler.getConfigHandler().getNetworkConfig();
			if (agentHandler.getConfigHandler().getNotificationConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.notificationConfig = agentHandler.getConfigHandler().getNotificationConfig();
			if (agentHandler.getConfigHandler().getSmtpConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.smtpConfig = agentHandler.getConfigHandler().getSmtpConfig();
			if (agentHandler.getConfigHandler().getSnmpConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.snmpConfig = agentHandler.getConfigHandler().getSnmpConfig();
			if (agentHandler.getConfigHandler().getSystemConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.systemConfig = agentHandler.getConfigHandler().getSystemConfig();
			if (agentHandler.getConfigHandler().getSyncConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.syncConfig = agentHandler.getConfigHandler().getSyncConfig();
			if (agentHandler.getConfigHandler().getUpdateConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.updateConfig = agentHandler.getConfigHandler().getUpdateConfig();
			if (agentHandler.getConfigHandler().getBackupConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.backupConfig = agentHandler.getConfigHandler().getBackupConfig();
			if (agentHandler.getConfigHandler().getTrackingConfig().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.trackingConfig = agentHandler.getConfigHandler().getTrackingConfig();
			// Preferred brands and the event config are compared with the last up-sync, unlike the
			// configs above, which use the last down-sync.
			if (agentHandler.getConfigHandler().getPreferredBrands().needsSync(force, syncData.changedItems, syncData.lastUpSync))
				syncData.preferredBrands = agentHandler.getConfigHandler().getPreferredBrands();
			if (agentHandler.getConfigHandler().getEventConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
				syncData.eventConfig = agentHandler.getConfigHandler().getEventConfig();

			if (agentHandler.getContactHandler().getClient().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.client = agentHandler.getContactHandler().getClient();
			if (agentHandler.getContactHandler().getCustomer().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.customer = agentHandler.getContactHandler().getCustomer();
			if (agentHandler.getDeviceHandler().getContract().needsSync(force, syncData.changedItems, syncData.lastDownSync))
				syncData.contract = agentHandler.getDeviceHandler().getContract();
			// Contact, group and part lists are reduced to their unsynced entries; the force flag
			// is passed through so getUnsynced can apply its own rule for forced runs.
			syncData.recipients = agentHandler.getContactHandler().getRecipients().getUnsynced(force, syncData.changedItems,
					syncData.lastDownSync);
			syncData.locations = agentHandler.getContactHandler().getLocations().getUnsynced(force, syncData.changedItems,
					syncData.lastDownSync);
			syncData.recipientGroups = agentHandler.getContactHandler().getRecipientGroups().getUnsynced(force, syncData.changedItems,
					syncData.lastDownSync);
			syncData.deviceGroups = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getUnsynced(force,
					syncData.changedItems, syncData.lastDownSync);
			syncData.supplyParts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getUnsynced(force,
					syncData.changedItems, syncData.lastDownSync);
			// A connector key adds one service link with type 2, its installer URL and a title
			// built from the key; no key leaves agentServiceLinks unset. Errors in this block are
			// logged and do not stop the export.
			try {
				String sdsKey = ConfigManager.getSDSConfig().getSDSConnectorKey(agentId);
				if (!StringUtils.isNullOrEmpty(sdsKey)) {
					syncData.agentServiceLinks = new AgentServiceLinkList();
					AgentServiceLink serviceLink = new AgentServiceLink(agentId, 2);
					serviceLink.setInstallerGuid(sdsKey);
					serviceLink.setInstallerUrl(ConfigManager.getSDSConfig().getSDSConnectorUrl(agentId, sdsKey));
					serviceLink.setInstallerTitle("SDS Connector " + sdsKey);
					syncData.agentServiceLinks.add(serviceLink);
				}
			} catch (Exception ex) {
				// ignore exception in sds code
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
			}

			syncData.widgetServiceBooked = ServerManager.getInstance().isServiceEnabled(agentId, 1);
			syncData.thinAgentServiceBooked = ServerManager.getInstance().isServiceEnabled(agentId, 5);

			// Version 2 and up write devices as separate XML files in deviceData and keep only
			// their ids in deviceIds.
			if (syncData.syncVersion >= 2) {
				syncData.deviceDataPath = syncData.exportPath + "/deviceData";
				PathUtils.createDirectory(syncData.deviceDataPath);
				syncData.deviceIds = new ArrayList<String>();
			}

			// Forced exports load each print device's history on a pool sized by the agent's
			// maxLoadingThreads; the futures are kept here and awaited after the store queries
			// below.
			List<Future<Boolean>> threadList = new ArrayList<Future<Boolean>>();
			ExecutorService threadExecutor = Executors.newFixedThreadPool(
					AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads(),
					new CustomThreadFactoryBuilder("syncLoading-" + agentId).build());
			// The managed-device read lock is held for the whole loop and released in finally,
			// even when a device fails and the exception leaves the loop.
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices()) {
					try {
						// Managed devices are tested with needsSync(true, ...), while the
						// unmanaged loop below passes the force flag.
						if (device.needsSync(true, syncData.changedItems, syncData.lastUpSync)) {
							// The clone, not the live device, goes into the data and to the
							// loader, which empties and unlinks the clone's lists after saving it.
							NetworkDevice clone = device.cloneForSync(force, !serverSync, syncData.changedItems, syncData.lastUpSync);
							if (syncData.syncVersion == 1)
								syncData.managedDevices.add(clone);
							else
								syncData.deviceIds.add(clone.deviceId);
							// Forced: a device with printDevice goes to a loader thread that fills
							// history and writes its file; one without is written at once for
							// version 2. Non-forced: the clone is written straight away for
							// version 2 and carries no loaded history.
							if (force) {
								if (clone.printDevice != null)
									threadList.add(
											threadExecutor.submit(new deviceDataLoader(clone, storeHandler, filter, agentHandler.getDeviceHandler())));
								else {
									if (syncData.syncVersion >= 2)
										agentHandler.getDeviceHandler().saveDeviceFile(device,
												syncData.deviceDataPath + "/" + device.deviceId + ".xml");
								}
							} else {
								if (syncData.syncVersion >= 2)
									agentHandler.getDeviceHandler().saveDeviceFile(clone,
											syncData.deviceDataPath + "/" + device.deviceId + ".xml");
							}
						}
					} catch (Exception e) {
						// A failing device is logged together with the device and rethrown, which
						// ends the whole export.
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
						throw e;
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().getReadLock();
			try {
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices()) {
					try {
						if (device.needsSync(force, syncData.changedItems, syncData.lastUpSync)) {
							NetworkDevice clone = device.cloneForSync(force, !serverSync, syncData.changedItems, syncData.lastUpSync);
							if (syncData.syncVersion == 1)
								syncData.unmanagedDevices.add(clone);
							else
								syncData.deviceIds.add(clone.deviceId);
							if (force) {
								if (clone.printDevice != null)
									threadList.add(
											threadExecutor.submit(new deviceDataLoader(clone, storeHandler, filter, agentHandler.getDeviceHandler())));
								else {
									if (syncData.syncVersion >= 2)
										agentHandler.getDeviceHandler().saveDeviceFile(clone,
												syncData.deviceDataPath + "/" + device.deviceId + ".xml");
								}
							} else {
								if (syncData.syncVersion >= 2)
									agentHandler.getDeviceHandler().saveDeviceFile(clone,
											syncData.deviceDataPath + "/" + device.deviceId + ".xml");
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
						throw e;
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().releaseReadLock();
			}
			// Orders, tickets and events are read with the same delta filter from the shared store
			// handler while the loader threads may still be running.
			syncData.orders = storeHandler.getTonerOrders(filter, "", 0, 0);

			syncData.tickets = storeHandler.getTickets(filter, "", 0, 0);
			syncData.events = storeHandler.getEvents(filter, "", 0, 0);
			// f.get waits for each loader in turn and rethrows a loader's failure wrapped in
			// ExecutionException.
			for (Future<Boolean> f : threadList)
				f.get();

			// After shutdown the loop waits in one-minute steps until every submitted task has
			// ended.
			threadExecutor.shutdown();
			while (!threadExecutor.awaitTermination(1, TimeUnit.MINUTES))
				;
		}

		// Queued remote commands are copied into the data and then cleared from the command
		// handler, so each is sent in one archive only; this runs even when the delta export was
		// skipped.
		if (agentHandler.getCommandHandler().getRemoteCommands().size() > 0) {
			syncData.remoteCommands = new RemoteCommandList();
			syncData.remoteCommands.addAll(agentHandler.getCommandHandler().getRemoteCommands());
			agentHandler.getCommandHandler().getRemoteCommands().clear();
		}

		if (upSyncPossible) {
			// get templates
			Date lastSync = null;
			// Accepts subfolders so copyNew can descend into them, plus .xml, .xls and .html
			// files, compared on the lower-cased name.
			FilenameFilter templatefilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					boolean match = false;
					match |= new File(dir, name).isDirectory();
					match |= name.toLowerCase().endsWith(".xml");
					match |= name.toLowerCase().endsWith(".xls");
					match |= name.toLowerCase().endsWith(".html");
					return match;
				}
			};
			// Alert sets and filters: subfolders and .xml files only.
			FilenameFilter xmlfilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					boolean match = false;
					match |= new File(dir, name).isDirectory();
					match |= name.toLowerCase().endsWith(".xml");
					return match;
				}
			};
			// Device definitions: subfolders plus .scmf, .scec, .nfo and .xml files.
			FilenameFilter definitionfilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					boolean match = false;
					match |= new File(dir, name).isDirectory();
					match |= name.toLowerCase().endsWith(".scmf");
					match |= name.toLowerCase().endsWith(".scec");
					match |= name.toLowerCase().endsWith(".nfo");
					match |= name.toLowerCase().endsWith(".xml");
					return match;
				}
			};
			// Forced runs pass null; delta runs pass the last down-sync so copyNew can compare
			// file dates against it.
			if (!force)
				lastSync = syncData.lastDownSync;

			FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getTemplatePath(), syncData.exportPath + "/templates", lastSync, true,
					templatefilter);
			FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getCustomTplPath(), syncData.exportPath + "/customtpls", lastSync, true,
					templatefilter);

			FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getAlertSetsPath(), syncData.exportPath + "/alertsets", lastSync,
					true, xmlfilter);
			FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getAlertFilterPath(), syncData.exportPath + "/alertfilters", lastSync,
					true, xmlfilter);

			if (definitionUpSyncPossible) {
				FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getDeviceDefinitionPath(), syncData.exportPath + "/devicedefs",
						lastSync, true, definitionfilter);
				// Validates the copied definitions inside the export folder before they are
				// zipped.
				DefinitionHandler.validateDefinitionPath(new String(syncData.exportPath + "/devicedefs"), true, true,
						LogManager.logger.getLogSync());
			}

			// sync published branding
			if (agentHandler.getConfigHandler().getSyncConfig().isServerBrandDownload()
					&& ConfigManager.getRegistrationConfig().isAllowAgentAutoBranding()) {
				// Branding is copied when the brand names differ, ignoring case, or when the
				// server brand date is after the agent's; a missing date on either side counts as
				// not newer. E.g. same name with a later server date: copied; same name with an
				// older server date: not copied.
				if (FileUtils.exists(ConfigManager.getSystemConfig().getBrandingPath() + "/brand.nfo")) {
					boolean brandIsNew = false;
					if (agent.agentBrandDate != null && Branding.brandDate != null) {
						if (Branding.brandDate.after(agent.agentBrandDate))
							brandIsNew = true;
					}
					if (!Branding.brand.equalsIgnoreCase(agent.agentBrandName) || brandIsNew)
						FileUtils.copy(ConfigManager.getSystemConfig().getBrandingPath(), syncData.exportPath + "/branding", true);
				}
			}
		} else
			syncData.requestFullUpdate = true;

		// A pending resync on the handler forces a full-update request, and the handler flag is
		// cleared here whether it was set or not.
		if (agentHandler.isResyncNeeded())
			syncData.requestFullUpdate = agentHandler.isResyncNeeded();
		agentHandler.setResyncNeeded(false);

		if (syncData.requestFullUpdate)
			LogManager.logger.getLog().warning(new String("Agent: " + agentId + " requesting full resync from Agent."));

		// E.g. cryptData true and build 1072 gives crypt true and cryptV2 false, so the prefix is
		// agentdata_2_; build 1074 or later sets both and gives agentdata_3_; below 1070 neither
		// is set and the prefix stays agentdata_. A disabled-encrypt sync config clears crypt
		// only.
		boolean crypt = false;
		boolean cryptV2 = false;
		if (getAgentBuild(agent.agentBuild) >= 1070) {
			crypt |= cryptData;
		}
		if (getAgentBuild(agent.agentBuild) >= 1074) {
			cryptV2 |= cryptData;
		}
		if (agentHandler.getConfigHandler().getSyncConfig().isDisableEncrypt())
			crypt = false;

		String dataPrefix = "/agentdata_";
		if (crypt && !cryptV2)
			dataPrefix += "2_";
		if (crypt && cryptV2)
			dataPrefix += "3_";
		// The archive goes into its own temporary folder because the export folder is zipped whole
		// and deleted right after.
		String archiveDir = Files.createTempDirectory(Paths.get(getSystemConfig().getTempPath()), "dataArchive").toAbsolutePath().toString();
		syncData.dataFile = new String(syncData.exportPath + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".xml");
		syncData.dataArchive = new String(archiveDir + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".scd");

		// The list file is written encrypted when crypt is set; the receiving side in
		// parseDataArchive tells this from the agentdata_2_ or agentdata_3_ name.
		syncData.saveList(syncData.dataFile, crypt);

		Key agentKey = null;
		// Only cryptV2 fetches the agent key, which then encrypts the zip itself; without a key
		// the zip is plain.
		if (cryptV2) {
			agentKey = AgentManager.getInstance().getAgentKey(agentId);
		}
		if (agentKey == null) {
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath);
		} else {
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath, agentKey);
		}
		// Removes the export folder; the .scd archive in its separate folder is the result of the
		// build.
		PathUtils.delete(syncData.exportPath, true);
		// reset full sync flag
		AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(false);
	}

	/**
	 * Loader task for forced exports: reads one cloned device's alerts, counters and, per toner,
	 * levels, orders, changes and change requests. Each task uses its own store handler built on
	 * the parent store's id manager and closes it after loading. For version 2 it writes the
	 * device file and then empties and unlinks every loaded list. It returns true; failures are
	 * logged with the device and rethrown into the Future.
	 */
	private class deviceDataLoader implements Callable<Boolean> {

		IStoreHandler parentStore = null;
		NetworkDevice device = null;
		IDeviceHandler deviceHandler = null;
		String filter = "";

		public deviceDataLoader(NetworkDevice device, IStoreHandler parentStore, String filter, IDeviceHandler deviceHandler) throws Exception {
			this.parentStore = parentStore;
			this.device = device;
			this.filter = filter;
			this.deviceHandler = deviceHandler;
		}

		@Override
		public Boolean call() throws Exception {
			try {
				// One store handler per task, sharing the parent's id manager, and closed as soon
				// as the lists are filled.
				IStoreHandler storeHandler = StoreHandler.getNewInstance(agentId, parentStore.getStore().getIdManager());

				storeHandler.fillAlerts(device, filter, "", 0, 0);
				storeHandler.fillPrintCounters(device, filter, "", 0, 0);

				for (Toner toner : device.printDevice.toners) {
					storeHandler.fillTonerLevels(device, toner, filter, "", 0, 0);
					storeHandler.fillTonerOrders(device, toner, filter, "", 0, 0);
					storeHandler.fillTonerChanges(device, toner, filter, "", 0, 0);
					storeHandler.fillTonerChangeRequests(device, toner, filter, "", 0, 0);
				}
				storeHandler.close();
				storeHandler = null;

				// For version 1 the filled clone stays in syncData.managedDevices or
				// unmanagedDevices and is written into the list file, so nothing is cleared.
				if (syncData.syncVersion >= 2) {
					deviceHandler.saveDeviceFile(device, syncData.deviceDataPath + "/" + device.deviceId + ".xml");
					// Order matters: the file is saved first, then each parent link is cut and
					// each list emptied and nulled, so the loaded history no longer hangs off the
					// clone.
					device.printDevice.counters.clear();
					device.printDevice.counters.parent = null;
					device.printDevice.counters = null;
					for (DeviceAlert alert : device.printDevice.alerts)
						alert.parent = null;
					device.printDevice.alerts.clear();
					device.printDevice.alerts.parent = null;
					device.printDevice.alerts = null;
					device.printDevice.console = null;

					for (Toner toner : device.printDevice.toners) {
						toner.parent = null;
						toner.tonerLevels.parent = null;
						toner.tonerLevels.clear();
						toner.tonerLevels = null;
						toner.tonerChanges.parent = null;
						toner.tonerChanges.clear();
						toner.tonerChanges = null;
						toner.tonerOrders.clear();
						toner.tonerOrders.parent = null;
						toner.tonerOrders = null;
						toner.tonerChangeRequests.clear();
						toner.tonerChangeRequests.parent = null;
						toner.tonerChangeRequests = null;
					}
					device.printDevice.toners.clear();
					device.printDevice.toners.parent = null;
					device.printDevice.toners = null;
					device.printDevice.parent = null;
					device.printDevice = null;
					device = null;
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
				throw e;
			}
			return true;
		}

	}

	/**
	 * Opens the archive at workDir/archivePath and delegates to the stream overload; the stream is
	 * closed only when parsing returns normally.
	 */
	public static AgentSyncData parseDataArchive(String workDir, String archivePath, String agentId, long jobId, Key agentKey) throws Exception {
		InputStream archiveStream = new FileInputStream(workDir + "/" + archivePath);
		AgentSyncData syncData = parseDataArchive(workDir, archivePath, archiveStream, agentId, jobId, agentKey);
		archiveStream.close();
		return syncData;
	}

	/**
	 * Unpacks an archive stream into a new agentdata temp folder under workDir and loads the list
	 * file named after the archive, e.g. agentdata_3_x.scd gives agentdata_3_x.xml. A given agent
	 * key decrypts the zip. On any failure the temp folder is deleted and the exception rethrown;
	 * on success the caller owns dataPath and removes it through cleanUp.
	 */
	public static AgentSyncData parseDataArchive(String workDir, String archivePath, InputStream archiveStream, String agentId, long jobId, Key agentKey)
			throws Exception {
		// set data path
		String dataPath = Files.createTempDirectory(Paths.get(workDir), "agentdata").toAbsolutePath().toString();
		try {
			// Rejects archive names whose derived .xml file would not sit directly in the new data
			// folder, such as names holding path separators or .. parts.
			if (!isInsideFolder(dataPath, PathUtils.getFileWithoutExtension(archivePath) + ".xml"))
				throw new IOException("Invalid archive name: " + archivePath);
			long kilobytes = 0;
			if (agentKey == null) {
				kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath);
			} else {
				kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath, agentKey);
			}
			// The unzip count is divided by 1024 in integer arithmetic before rounding, e.g. 5000
			// gives 4; the number only appears in the log line.
			kilobytes = Math.round(kilobytes / 1024);
			String dataFile = new String(dataPath + "/" + PathUtils.getFileWithoutExtension(archivePath) + ".xml");

			String jobString = "";
			if (jobId > 0)
				jobString = " JobId:" + jobId;

			if (!StringUtils.isNullOrEmpty(agentId))
				LogManager.logger.getLogSync()
						.info(new String("Agent: " + agentId + jobString + " Parsing (" + kilobytes + " kb) Agentdata Archive: " + dataFile));
			else
				LogManager.logger.getLogSync().info(new String("Parsing Agentdata Archive: " + dataFile));

			// The name prefix tells whether the list file was written encrypted: agentdata_2_ and
			// agentdata_3_ were, a plain agentdata_ name was not.
			boolean crypted = false;
			if (dataFile.contains("agentdata_2_"))
				crypted = true;
			if (dataFile.contains("agentdata_3_"))
				crypted = true;

			AgentSyncData syncData = AgentSyncData.loadList(dataFile, crypted);
			// The data folder and its deviceData subfolder are recorded so the importers and
			// cleanUp find the unpacked files.
			syncData.dataPath = new String(dataPath);
			syncData.deviceDataPath = new String(dataPath + "/deviceData");
			return syncData;
		} catch (Exception e) {
			try {
				PathUtils.delete(dataPath, true);
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * Prepares a pushed upload from its headers ArchiveName, AgentId, CryptArchive and SpeedLimit.
	 * If the name is a whole archive that resolves inside the temp folder, it creates an agentdata
	 * folder, optionally copies the request body there, and returns an AgentSyncData holding only
	 * paths, agent id and the crypt flag; otherwise it returns null. parseCachedDataArchive later
	 * unpacks the stored file.
	 */
	public static AgentSyncData preCacheDataArchive(HttpServletRequest req, boolean doRewrite) throws Exception {

		AgentSyncData syncData = null;
		String archiveName = req.getHeader("ArchiveName");
		String agentId = req.getHeader("AgentId");
		String crypted = req.getHeader("CryptArchive");
		String speedLimit = req.getHeader("SpeedLimit");
		// A non-numeric SpeedLimit header leaves speed 0; a missing header falls back to the
		// configured post limit. E.g. header 200 passes 200 * 1024 = 204800 to
		// ThrottledInputStream.
		int speed = 0;
		if (!StringUtils.isNullOrEmpty(speedLimit)) {
			try {
				speed = Integer.parseInt(speedLimit);
			} catch (Exception ex) {
			}
		} else
			speed = ConfigManager.getSyncConfig().getSyncPostSpeedLimit();

		if (agentDataPattern.matcher(archiveName).matches() && isInsideFolder(getSystemConfig().getTempPath(), archiveName)) {
			String dataPath = Files.createTempDirectory(Paths.get(getSystemConfig().getTempPath()), "agentdata").toAbsolutePath().toString();
			if (doRewrite) {
				// Speed 0 copies the raw request stream with rewriteSleep's pause value 50; a
				// limit copies through the throttled stream with pause value 0.
				if (speed == 0)
					FileUtils.rewriteSleep(req.getInputStream(), dataPath + "/" + archiveName, 50);
				else {
					ThrottledInputStream in = new ThrottledInputStream(req.getInputStream(), speed * 1024);
					FileUtils.rewriteSleep(in, dataPath + "/" + archiveName, 0);
					in.close();
				}
			}

			syncData = new AgentSyncData();
			syncData.dataPath = new String(dataPath);
			syncData.dataArchive = new String(archiveName);
			syncData.agentId = agentId;
			syncData.deviceDataPath = new String(dataPath + "/deviceData");
			// Only the text true, in any case, marks the archive as encrypted; any other value
			// leaves crypted false.
			if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
				syncData.crypted = true;
		}
		return syncData;
	}

	/**
	 * Unpacks an archive stored by preCacheDataArchive inside its own data folder, using the agent
	 * key when the cached flag says it is encrypted; workDir is not read. The returned object is a
	 * fresh one loaded from the list file, so the passed object's fields are replaced except for
	 * the paths set here. On failure the whole data folder, cached archive included, is deleted.
	 */
	public static AgentSyncData parseCachedDataArchive(String workDir, String archivePath, AgentSyncData syncData, String agentId, long jobId)
			throws Exception {
		// set data path
		String dataPath = new String(syncData.dataPath);
		try {
			String archiveName = new String(syncData.dataPath + "/" + syncData.dataArchive);
			Key agentKey = null;
			if (syncData.crypted)
				agentKey = AgentManager.getInstance().getAgentKey(agentId);

			long kilobytes = 0;
			if (agentKey == null)
				kilobytes = ZipUtils.unzipArchive(new FileInputStream(archiveName), dataPath);
			else
				kilobytes = ZipUtils.unzipArchive(new FileInputStream(archiveName), dataPath, agentKey);

			kilobytes = Math.round(kilobytes / 1024);
			String dataFile = new String(dataPath + "/" + PathUtils.getFileWithoutExtension(archivePath) + ".xml");

			String jobString = "";
			if (jobId > 0)
				jobString = new String(" JobId:" + jobId);

			if (!StringUtils.isNullOrEmpty(agentId))
				LogManager.logger.getLogSync().info(
						new String("Agent: " + agentId + jobString + " Parsing (" + kilobytes + " kb) Agentdata Archive: " + archiveName));
			else
				LogManager.logger.getLogSync().info(new String("Parsing Agentdata Archive: " + dataFile));

			boolean crypted = false;
			if (dataFile.contains("agentdata_2_"))
				crypted = true;
			if (dataFile.contains("agentdata_3_"))
				crypted = true;

			syncData = AgentSyncData.loadList(dataFile, crypted);
			syncData.dataPath = new String(dataPath);
			syncData.deviceDataPath = new String(dataPath + "/deviceData");
			return syncData;
		} catch (Exception e) {
			try {
				PathUtils.delete(dataPath, true);
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * Imports an unpacked upstream archive and returns a code the receivers act on: 0 done, 1 no
	 * licence or server too old, 2 data older than the last up-sync, 3 missing agent id, missing
	 * required version or agent too old, 4 sync id clash. After the checks it loads local changes,
	 * imports config, files, database data and agent details in that order and triggers interface
	 * pushes; each step is skipped once the thread is interrupted. The store is closed in finally
	 * on every path.
	 */
	public IntValue handleReceivedData(AgentSyncData syncData, boolean calledByGUI) throws Exception {

		this.syncData = syncData;
		Agent agent = null;
		try {
			LicenseManager.getInstance().checkKeys();
			if (!StringUtils.isNullOrEmpty(syncData.agentId)) {
				agent = ServerManager.getInstance().getAgent(agentId);
				if (!agent.hasLicense) {
					LogManager.logger.getLogSync().warning(new String(
							"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Skipped Syncdata processing. Agent has no valid License."));
					return new IntValue(1, String.format(ThreadLocalizer.getRestLocalizer().agentNoLicense, agentId));
				}

				// Forced data is accepted even when older. E.g. data stamped before the stored
				// up-sync time and not forced returns 2, which the mail receivers mark as handled
				// so the mail is removed.
				if (agent.upSyncTimestamp != null && syncData.syncTimestamp.before(agent.upSyncTimestamp) && !syncData.forced) {
					LogManager.logger.getLogSync().warning(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
							+ " Skipped Syncdata processing. Data is older then local upsync timestamp."));
					return new IntValue(2, String.format(ThreadLocalizer.getRestLocalizer().skippedSyncData, agentId));
				}
				// test for newer version
				if (StringUtils.isNullOrEmpty(syncData.syncRequiredVersion)) {
					LogManager.logger.getLogSync().warning(new String(
							"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Skipped Syncdata processing. Newer Agent Version is required."));
					return new IntValue(3, new String(String.format(ThreadLocalizer.getRestLocalizer().skippedNewer2, agentId, agentId)));
				} else {
					// A result above zero means the first version is the higher one: data needing
					// a newer server returns 1, and an agent older than requiredAgentVersion
					// returns 3.
					if (StringUtils.compareVersionStrings(syncData.syncRequiredVersion,
							RuntimeUtils.getInstance().getPackage("server.service").implementationVersion) > 0) {
						LogManager.logger.getLogSync().warning(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
								+ " Aborted Syncdata processing. Data requires a newer Server Version: " + syncData.syncRequiredVersion));
						return new IntValue(1,
								new String(String.format(ThreadLocalizer.getRestLocalizer().skippedNewer, agentId, syncData.syncRequiredVersion)));
					} else if (StringUtils.compareVersionStrings(requiredAgentVersion, syncData.agentVersion) > 0) {
						LogManager.logger.getLogSync().warning(new String(
								"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Skipped Syncdata processing. Newer Agent Version is required."));
						return new IntValue(3, new String(String.format(ThreadLocalizer.getRestLocalizer().skippedNewer2, agentId)));
					}
				}

				IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(syncData.agentId);
				// Sync id rules: an archive without one gets a fresh UUID; the first archive with
				// one binds it to the handler; a later archive with a different id is refused with
				// code 4 before anything is imported.
				if (StringUtils.isNullOrEmpty(syncData.syncId)) {
					syncData.syncId = UUID.randomUUID().toString();
					agentHandler.setSyncId(syncData.syncId);
					LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " assigned new SyncId: " + syncData.syncId));
				} else {
					if (StringUtils.isNullOrEmpty(agentHandler.getSyncId())) {
						agentHandler.setSyncId(syncData.syncId);
						LogManager.logger.getLogSync()
								.info(new String("Agent: " + agentId + " assigned existing SyncId: " + syncData.syncId));
					} else if (!syncData.syncId.equals(agentHandler.getSyncId())) {
						// Agent Sync Id differs from old Sync Id
						LogManager.logger.getLogSync()
								.warning(new String("Syncdata received has different SyncId for this agent: " + syncData.agentId + " Ip/Hostname: "
										+ syncData.agentIP + "/" + syncData.agentHostname + " known SyncId: " + agentHandler.getSyncId()
										+ " used SyncId: " + syncData.syncId));
						LogManager.logger.getLogSync().warning(
								new String("Please check if there are running multiple instances of agent: " + syncData.agentId + " on the customer side!!!"));
						return new IntValue(4, new String("Syncdata received has different SyncId for this agent: " + syncData.agentId + " known SyncId: "
								+ agentHandler.getSyncId() + " used SyncId: " + syncData.syncId));
					}
				}
				// backward compability
				if (StringUtils.isNullOrEmpty(syncData.agentIP))
					syncData.agentIP = "Unknown";
				// Missing IP or host name become Unknown before logging and before
				// importAgentDetails copies them onto the agent record.
				if (StringUtils.isNullOrEmpty(syncData.agentHostname))
					syncData.agentHostname = "Unknown";

				LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Ip/Hostname: " + syncData.agentIP
						+ "/" + syncData.agentHostname + " Processing Syncdata with SyncId:" + syncData.syncId));

				if (!Thread.currentThread().isInterrupted()) {
					openAgentStore();

					// Server-side changes since the agent's last up-sync, with >= so changes
					// stamped at that instant count; with no up-sync yet every change is loaded.
					localChangedItems = new ObjectChangesList();
					if (!syncData.forced) {
						if (syncData.lastUpSync == null)
							storeHandler.fillObjectChanges(localChangedItems, "", "", 0, 0);
						else
							storeHandler.fillObjectChanges(localChangedItems,
									new String(String.format("(recordTimestamp >= '%s')",
											new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync))),
									"", 0, 0);

						// Thin-agent data gets the agent's stored up-sync time so it can decide
						// its own full-sync handling.
						if (syncData.thinAgents != null)
							syncData.thinAgents.checkFullsync(agent.upSyncTimestamp);
					} else {
						// A forced archive replaces everything, so the in-memory device lists,
						// groups, parts, order runs, recipient groups, recipients and locations
						// are emptied before the import.
						agentHandler.getDeviceHandler().getManagedDevices().clear();
						agentHandler.getDeviceHandler().getUnmanagedDevices().clear();
						agentHandler.getDeviceHandler().getDeviceGroups().clear();
						agentHandler.getDeviceHandler().getSupplyParts().clear();
						agentHandler.getNotificationHandler().getOrderRuns().clear();
						agentHandler.getContactHandler().getRecipientGroups().clear();
						agentHandler.getContactHandler().getRecipients().clear();
						agentHandler.getContactHandler().getLocations().clear();
					}
					// prepare storageHandler
					storeHandler.getStore().changelist = new ObjectChangesList();
				}

				// process sub data
				if (!Thread.currentThread().isInterrupted())
					importAgentConfigData(agentHandler);
				// Runs after the config import because it reads every target folder from the
				// freshly imported system config.
				if (!Thread.currentThread().isInterrupted())
					importAgentFilesystemData(agentHandler);

				// reload local alert configs
				agentHandler.getAlertHandler().getAlertHandlingSets().load(agentId);
				// Alert handling sets, alert filter sets and definitions are reloaded from disk
				// after importAgentFilesystemData copied the new files and before the database
				// data is imported.
				agentHandler.getAlertHandler().getAlertFilterSets().load(agentId);
				agentHandler.getDefinitionHandler().loadDefinitions();

				if (!Thread.currentThread().isInterrupted()) {
					importAgentVariableData(agentHandler);

					// The store's change list, set to a fresh list before the config import, is
					// cleared once the variable data is in.
					storeHandler.getStore().changelist = null;
					try {
						if (agentHandler.getConfigHandler().getSyncConfig().isSyncBidiEnabled()) {
							// Global supply parts are imported only for bidirectional agents that
							// use them; a failure is logged and the import goes on.
							if (ServerManager.getInstance().getAgent(agentId).useGlobalParts)
								agentHandler.getDeviceHandler().importNeededSupplyParts(ServerManager.getInstance().getGlobalParts(), false,
										LogManager.logger.getLogSync());
						}
					} catch (Exception ex) {
						LogManager.logger.getLogSync().warning(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
								+ " Import of Global Supplies failed with error: " + ex.getMessage()));
					}

					// Licences are reset and rechecked from the imported config before the
					// auto-activation test reads them.
					agentHandler.getLicenseHandler().resetLicenses();
					agentHandler.getLicenseHandler().checkKeys();
					try {
						// Auto activation needs every condition at once: allowed in registration,
						// an agent flat key and a flat key present, server licensing allowed in
						// the agent's sync config, no clear key, the agent unlicensed or needing a
						// key update, and a customer company name. Errors are logged and do not
						// fail the sync.
						if (ConfigManager.getRegistrationConfig().isAllowAgentAutoLicense()) {
							if (!StringUtils.isNullOrEmpty(ConfigManager.getRegistrationConfig().getAgentFlatKey())) {
								if (ConfigManager.getRegistrationConfig().getFlatKey() != null) {
									if (agentHandler.getConfigHandler().getSyncConfig().isServerAgentLicensing()) {
										if (!agentHandler.getLicenseHandler().getAgentLicenses().getLicenses().hasClearKey()) {
											String agentFlatKey = ConfigManager.getRegistrationConfig().getAgentFlatKey().trim();
											if (!agentHandler.getLicenseHandler().isAgentLicensed()
													|| agentHandler.getLicenseHandler().needsKeyUpdate(agentFlatKey)) {
												if (!StringUtils.isNullOrEmpty(agentHandler.getContactHandler().getCustomer().company)) {
													LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
															+ " Agent not Activated. Trying to activate Agent automaticly"));
													UpdateRequest request = LicenseManager.getInstance().buildAgentActivationRequest(agentId, agentFlatKey,
															agentHandler.getLicenseHandler().getAgentLicenses().getLicenses());
													UpdateUtil.getAgentActivation(agentHandler, true, request);
												} else {
													LogManager.logger.getLogSync().warning(new String(
															"Agent: " + agentId + " JobId:" + syncData.syncJobId + " Customer name not set. Auto activation not possible."));
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						// activation errors are only logged
						LogManager.logger.getLogSync().warning(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
								+ " License Activation failed with error: " + ex.getMessage()));
					}
					// Licences are applied to the managed devices after any activation attempt
					// above.
					agentHandler.getLicenseHandler().applyLicense(agentHandler.getDeviceHandler().getManagedDevices());
				}
				// process agent data
				if (!Thread.currentThread().isInterrupted())
					importAgentDetails(agentHandler, agent);
				// Runs last, after importAgentDetails has persisted the agent record.
				if (!Thread.currentThread().isInterrupted())
					updateInterfaces(agent);
			} else {
				LogManager.logger.getLogSync().warning(new String("Invalid Syncdata received - missing agentId"));
				return new IntValue(3, new String("Invalid Syncdata received - missing agentId"));
			}
		} finally {
			// closeAgentStore runs on every return, including the early refusals before the store
			// was opened.
			closeAgentStore();
		}

		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Syncdata successfully processed"));
		return new IntValue(0, "");
	}

	/**
	 * Deletes the unpacked data folder of an archive; a null argument does nothing.
	 */
	public static void cleanUp(AgentSyncData syncData) {
		if (syncData != null)
			PathUtils.delete(syncData.dataPath, true);
	}

	/**
	 * Instance form; it reads syncData.dataPath, so syncData must be set.
	 */
	public void cleanUp() {
		PathUtils.delete(syncData.dataPath, true);
	}

	/**
	 * Starts an interface push thread for this agent only when interfaces are enabled,
	 * push-on-sync is set and the agent's assignment allows device data; the thread runs on its
	 * own and this method returns at once.
	 */
	public void updateInterfaces(Agent agent) {
		if (ConfigManager.getInterfaceConfig().isInterfaceEnabled()) {
			if (ConfigManager.getInterfaceConfig().isInterfacePushOnSync()) {
				if (ConfigManager.getInterfaceConfig().getAssigments().getAgentAssigment(agent).pushDeviceData) {
					InterfaceUpdateThread thread = new InterfaceUpdateThread(agent);
					thread.start();
				}
			}
		}
	}

	/**
	 * Writes progress text into the HTTP response body during an import; null or empty text sends
	 * Keep Alive. Nothing is written when no response is attached or keep-alive is off, and write
	 * errors are ignored.
	 */
	private void sendKeepAlive(String message) {
		if (response != null) {
			if (useKeepAlive) {
				try {
					if (StringUtils.isNullOrEmpty(message))
						response.getOutputStream().write("Keep Alive".getBytes());
					else
						response.getOutputStream().write((message.getBytes()));
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies facts the agent reported (versions, OS, branding, IP, host, disk) and values derived
	 * on the server (device and contact counts, licences, sync mode) onto the Agent record,
	 * recomputes alert and supply totals, updates the sync timestamps and persists. Errors are
	 * logged and not rethrown, so handleReceivedData still reports success after a failure here.
	 */
	public void importAgentDetails(IAgentHandlers agentHandler, Agent agent) throws Exception {
		LogManager.logger.getLogSync()
				.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Details data."));
		sendKeepAlive(" Importing Agent Details data.");

		try {
			agent.agentVersion = syncData.agentVersion;
			agent.agentBuild = syncData.agentBuild;
			agent.agentBuildDate = syncData.agentBuildDate;
			agent.agentDbVersion = syncData.agentDbVersion;
			agent.agentDbFixLevel = syncData.agentDbFixLevel;
			agent.agentOs = syncData.agentOs;
			agent.agentBrand = syncData.agentBrand;
			agent.agentBrandName = syncData.agentBrandName;
			agent.agentBrandDate = syncData.agentBrandDate;
			agent.agentIP = syncData.agentIP;
			agent.agentHostname = syncData.agentHostname;
			agent.agentMACAddress = agentHandler.getConfigHandler().getNetworkConfig().getMacAddress();
			agent.customer = agentHandler.getContactHandler().getCustomer();
			agent.managedDevices = agentHandler.getDeviceHandler().getManagedDevices().count();
			agent.unmanagedDevices = agentHandler.getDeviceHandler().getUnmanagedDevices().count();
			agent.agentName = agentHandler.getConfigHandler().getNetworkConfig().getAgentName();
			agent.licenses = agentHandler.getLicenseHandler().getActivatedClientLicenses();
			agent.missingLicenses = agentHandler.getLicenseHandler().getMissingLicenses();
			// syncMode is stored as display text; buildAgentSyncData only tests it for being
			// empty.
			agent.syncMode = SyncModes.get(agentHandler.getConfigHandler().getSyncConfig().getSyncMode()).getDisplayValue();
			agent.bidiEnabled = agentHandler.getConfigHandler().getSyncConfig().isSyncBidiEnabled();
			// The totals restart at zero and are summed over managed devices that have a
			// printDevice, e.g. two devices with 1 and 2 critical alerts give 3.
			agent.criticalAlertCount = 0;
			agent.alertCount = 0;
			agent.emptySupplies = 0;
			agent.lowSupplies = 0;
			agent.agentJREVersion = syncData.agentJREVersion;
			agent.agentSysArch = syncData.agentSysArch;
			agent.diskSpace = syncData.agentDiskSpace;
			agent.diskFreeSpace = syncData.agentDiskFreeSpace;

			for (NetworkDevice device : agentHandler.getDeviceHandler().getManagedDevices()) {
				if (device.printDevice != null) {
					agent.criticalAlertCount += device.printDevice.alerts.getCriticalAlerts(false).size();
					agent.alertCount += device.printDevice.alerts.getNonCriticalAlerts(false).size();
					agent.emptySupplies += device.printDevice.toners.getEmptyToners().size();
					agent.lowSupplies += device.printDevice.toners.getLowToners().size();
				}
			}
			agent.recipients = agentHandler.getContactHandler().getRecipients().size();
			agent.recipientGroups = agentHandler.getContactHandler().getRecipientGroups().size();

			LicenseInfo licenseInfo = agentHandler.getLicenseHandler().getLicenseInfo();
			if (licenseInfo.getLicenseUntil() != null)
				agent.licenseUntil = new Timestamp(licenseInfo.getLicenseUntil().getTime());
			else
				agent.licenseUntil = null;
			// supportUntil keeps its old value when the licence has no support date, while
			// licenseUntil is nulled in that case.
			if (licenseInfo.getSupportUntil() != null)
				agent.supportUntil = new Timestamp(licenseInfo.getSupportUntil().getTime());
			if (licenseInfo.getLicenseType() != null)
				agent.licenseType = licenseInfo.getLicenseType();
			else
				agent.licenseType = "";
			agent.licenseValid = licenseInfo.isLicenseValid();
			// A forced archive sets the up-sync time outright; a delta also passes the archive's
			// previous up-sync time.
			if (syncData.forced)
				agent.updateUpSyncTimestamp(syncData.syncTimestamp);
			else
				agent.updateUpSyncTimestamp(syncData.syncTimestamp, syncData.lastUpSync);
			// The down-sync time reported by the agent is stored as it came in the archive.
			agent.updateDownSyncTimestamp(syncData.lastDownSync);
			agent.syncWarningSend = false;
			agent.updateTimestamp();
			StoreManager.getInstance().persistAgent(agent);

		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}

		if (syncData.lastUpSync != null && syncData.lastDownSync != null)
			LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
					+ " Finished Import of Agent Details data. (ST:" + syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync
					+ ")"));
		else if (syncData.lastUpSync != null)
			LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
					+ " Finished Import of Agent Details data. (ST:" + syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
		else if (syncData.lastDownSync != null)
			LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId
					+ " Finished Import of Agent Details data. (ST:" + syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));
		sendKeepAlive(new String(" Finished Import of Agent Details data."));
	}

	/**
	 * Creates the agent's template and custom-template folders with their subfolders and the
	 * alert, definition, notification and ticket folders, copies each folder present in the
	 * archive over them, and removes alert sets and filters the agent reported deleted. Replaced
	 * definition files are logged one by one. Errors are logged and the method still reports
	 * finished.
	 */
	public void importAgentFilesystemData(IAgentHandlers agentHandler) {
		LogManager.logger.getLogSync()
				.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Filesystem data."));
		sendKeepAlive(new String(" Importing Agent Filesystem data."));
		try {
			File target = null;
			IConfigHandler config = agentHandler.getConfigHandler();

			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath());
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/csvFiles");
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/tableLines");
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/bodyTables");
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/xlsLabels");
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/xmlFiles");
			PathUtils.createDirectory(config.getSystemConfig().getTemplatePath() + "/import");

			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath());
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/csvFiles");
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/tableLines");
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/bodyTables");
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/xlsLabels");
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/xmlFiles");
			PathUtils.createDirectory(config.getSystemConfig().getCustomTplPath() + "/import");

			// mkdir makes a single folder level and its result is not checked.
			target = new File(config.getSystemConfig().getAlertSetsPath());
			if (!target.exists()) {
				target.mkdir();
			}
			target = new File(config.getSystemConfig().getAlertFilterPath());
			if (!target.exists()) {
				target.mkdir();
			}
			target = new File(config.getSystemConfig().getDeviceDefinitionPath());
			if (!target.exists()) {
				target.mkdir();
			}
			target = new File(config.getSystemConfig().getNotificationPath());
			if (!target.exists()) {
				target.mkdir();
			}
			target = new File(config.getSystemConfig().getTicketPath());
			if (!target.exists()) {
				target.mkdir();
			}

			// save templates if available
			if (new File(syncData.dataPath + "/templates").exists())
				FileUtils.copy(syncData.dataPath + "/templates", config.getSystemConfig().getTemplatePath(), true);
			// save customtpl if available
			if (new File(syncData.dataPath + "/customtpls").exists())
				FileUtils.copy(syncData.dataPath + "/customtpls", config.getSystemConfig().getCustomTplPath(), true);

			// save alertssets if available
			if (new File(syncData.dataPath + "/alertsets").exists())
				FileUtils.copy(syncData.dataPath + "/alertsets", config.getSystemConfig().getAlertSetsPath(), true);
			// Deletions come from the agent's change list, matched by simple class name; each set
			// found is deleted from disk and removed from the in-memory list.
			for (ObjectChange item : syncData.changedItems.getDeletions(AlertHandlingSet.class.getSimpleName())) {
				AlertHandlingSet set = agentHandler.getAlertHandler().getAlertHandlingSets().getById(item.objectId);
				if (set != null) {
					set.delete(config.getSystemConfig().getAlertSetsPath(), null);
					agentHandler.getAlertHandler().getAlertHandlingSets().removeById(set.setId);
				}
			}
			// save alert filters if available
			if (new File(syncData.dataPath + "/alertfilters").exists())
				FileUtils.copy(syncData.dataPath + "/alertfilters", config.getSystemConfig().getAlertFilterPath(), true);
			for (ObjectChange item : syncData.changedItems.getDeletions(AlertFilterSet.class.getSimpleName())) {
				// Filter sets are looked up by object id but removed from the list by
				// manufacturer.
				AlertFilterSet set = agentHandler.getAlertHandler().getAlertFilterSets().get(item.objectId);
				if (set != null) {
					set.delete(config.getSystemConfig().getAlertFilterPath(), null);
					agentHandler.getAlertHandler().getAlertFilterSets().remove(set.manufacturer);
				}
			}

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					boolean match = false;

					match |= new File(dir, name).isDirectory();
					match |= name.toLowerCase().endsWith(".scmf");
					match |= name.toLowerCase().endsWith(".scec");
					match |= name.toLowerCase().endsWith(".nfo");
					match |= name.toLowerCase().endsWith(".xml");
					return match;
				}
			};

			List<String> coppiedDefs = new ArrayList<String>();
			// save definitions if available
			if (new File(syncData.dataPath + "/devicedefs").exists()) {
				// copyNew returns the files it replaced; each name is logged to the definition log
				// and the list is then cleared.
				coppiedDefs = DeviceDefinitionUpdater.copyNew(syncData.dataPath + "/devicedefs", config.getSystemConfig().getDeviceDefinitionPath(),
						true, true, filter);
			}
			for (String f : coppiedDefs)
				LogManager.logger.getLogDefinition().info("Local definitions file: " + f + " was updated by Sync through Agent: " + agentId);
			coppiedDefs.clear();

			// save tickets if available
			if (new File(syncData.dataPath + "/tickets").exists())
				FileUtils.copy(syncData.dataPath + "/tickets", config.getSystemConfig().getTicketPath(), true);

			// save mibwalks if available
			if (new File(syncData.dataPath + "/mibwalks").exists())
				FileUtils.copy(syncData.dataPath + "/mibwalks", ConfigManager.getSystemConfig().getMibWalkPath(), true);

			// save agent logs if available
			if (new File(syncData.dataPath + "/agentlogs.zip").exists())
				FileUtils.copy(syncData.dataPath + "/agentlogs.zip", ConfigManager.getSystemConfig().getLogFilesPath() + "/agents/log_" + agentId + ".zip",
						true);

		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}
		LogManager.logger.getLogSync()
				.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Finished Import of Agent Filesystem data."));
		sendKeepAlive(new String(" Finished Import of Agent Filesystem data."));
	}

	/**
	 * Replaces each config the archive carries. A forced archive takes the agent's copy as is; a
	 * delta merges it with syncPropertyChanges against the server's copy and both change lists.
	 * Then the max record timestamp is raised and the config saved to the config folder. Each
	 * config has its own try, so one failure is logged and the rest still import.
	 */
	public void importAgentConfigData(IAgentHandlers agentHandler) {
		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Config data."));
		sendKeepAlive(new String(" Importing Agent Config data."));
		IConfigHandler config = agentHandler.getConfigHandler();
		try {
			if (config == null)
				agentHandler.initConfigHandler(ConfigManager.getSystemConfig().getAgentDataPath());

			try {
				if (syncData.systemConfig != null) {
					// The system config is taken whole, then rebased onto the server's agent data
					// path and this agent id before saving.
					config.setSystemConfig(syncData.systemConfig);
					config.getSystemConfig().setBaseDataPath(ConfigManager.getSystemConfig().getAgentDataPath());
					config.getSystemConfig().setAgentId(agentId);
					config.getSystemConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			// Repeated outside the try so base path and agent id are set even when the archive
			// brought no system config.
			config.getSystemConfig().setBaseDataPath(ConfigManager.getSystemConfig().getAgentDataPath());
			config.getSystemConfig().setAgentId(agentId);
			try {
				if (syncData.agentConfig != null) {
					config.setAgentConfig(syncData.agentConfig);

					// Active licences are recalculated right after the agent config is replaced
					// and before it is saved.
					agentHandler.getLicenseHandler().calculateActiveLicenses();
					config.getAgentConfig().save(config.getSystemConfig().getConfigPath(), true, false, false);

				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.databaseConfig != null) {
					config.setDatabaseConfig(syncData.databaseConfig);
					config.getDatabaseConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.mibConfig != null) {
					config.setMibConfig(syncData.mibConfig);
					config.getMibConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				// The tasks record is taken as is, with no merge.
				if (syncData.tasksRunned != null) {
					config.setTasksRunned(syncData.tasksRunned);
					config.getTasksRunned().save(config.getSystemConfig().getConfigPath(), false, true);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.smtpConfig != null) {
					if (syncData.forced)
						config.setSmtpConfig(syncData.smtpConfig, true);
					else
						config.setSmtpConfig(syncData.smtpConfig.syncPropertyChanges(config.getSmtpConfig(), localChangedItems, syncData.changedItems),
								true);
					// The incoming record timestamp is handed to updateMaxTimestamp on the stored
					// copy before saving.
					config.getSmtpConfig().updateMaxTimestamp(syncData.smtpConfig.getRecordTimestamp());
					config.getSmtpConfig().save(config.getSystemConfig().getConfigPath(), true, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.syncConfig != null) {
					if (syncData.forced)
						config.setSyncConfig(syncData.syncConfig, true);
					else
						config.setSyncConfig(syncData.syncConfig.syncPropertyChanges(config.getSyncConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getSyncConfig().updateMaxTimestamp(syncData.syncConfig.getRecordTimestamp());
					config.getSyncConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.updateConfig != null) {
					if (syncData.forced)
						config.setUpdateConfig(syncData.updateConfig, true);
					else
						config.setUpdateConfig(syncData.updateConfig.syncPropertyChanges(config.getUpdateConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getUpdateConfig().updateMaxTimestamp(syncData.updateConfig.getRecordTimestamp());
					config.getUpdateConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.backupConfig != null) {
					if (syncData.forced)
						config.setBackupConfig(syncData.backupConfig, true);
					else
						config.setBackupConfig(syncData.backupConfig.syncPropertyChanges(config.getBackupConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getBackupConfig().updateMaxTimestamp(syncData.backupConfig.getRecordTimestamp());
					config.getBackupConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.networkConfig != null) {
					if (syncData.forced)
						config.setNetworkConfig(syncData.networkConfig, true);
					else
						config.setNetworkConfig(syncData.networkConfig.syncPropertyChanges(config.getNetworkConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getNetworkConfig().updateMaxTimestamp(syncData.networkConfig.getRecordTimestamp());
					config.getNetworkConfig().save(config.getSystemConfig().getConfigPath(), false, true);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.notificationConfig != null) {
					if (syncData.forced)
						config.setNotificationConfig(syncData.notificationConfig, true);
					else
						config.setNotificationConfig(
								syncData.notificationConfig.syncPropertyChanges(config.getNotificationConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getNotificationConfig().updateMaxTimestamp(syncData.notificationConfig.getRecordTimestamp());
					config.getNotificationConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.snmpConfig != null) {
					if (syncData.forced)
						config.setSnmpConfig(syncData.snmpConfig, true);
					else
						config.setSnmpConfig(syncData.snmpConfig.syncPropertyChanges(config.getSnmpConfig(), localChangedItems, syncData.changedItems), true);
					config.getSnmpConfig().updateMaxTimestamp(syncData.snmpConfig.getRecordTimestamp());
					config.getSnmpConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.eventConfig != null) {
					if (syncData.forced)
						config.setEventConfig(syncData.eventConfig, true);
					else
						config.setEventConfig(syncData.eventConfig.syncPropertyChanges(config.getEventConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getEventConfig().updateMaxTimestamp(syncData.eventConfig.getRecordTimestamp());
					config.getEventConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
			try {
				if (syncData.trackingConfig != null) {
					if (syncData.forced)
						config.setTrackingConfig(syncData.trackingConfig, true);
					else
						config.setTrackingConfig(syncData.trackingConfig.syncPropertyChanges(config.getTrackingConfig(), localChangedItems, syncData.changedItems),
								true);
					config.getTrackingConfig().updateMaxTimestamp(syncData.trackingConfig.getRecordTimestamp());
					config.getTrackingConfig().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}

			try {
				// Preferred brands are replaced only on forced archives; on a delta the current
				// list keeps its entries but still gets the incoming timestamp and is saved.
				if (syncData.preferredBrands != null) {
					if (syncData.forced)
						config.setPreferredBrands(syncData.preferredBrands);
					config.getPreferredBrands().updateMaxTimestamp(syncData.preferredBrands.getRecordTimestamp());
					config.getPreferredBrands().save(config.getSystemConfig().getConfigPath(), false, false);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}

		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Finished Import of Agent Config data."));
		sendKeepAlive(new String(" Finished Import of Agent Config data."));
	}

	/**
	 * Chooses the import path: without a db folder or with syncVersion below 3,
	 * importAgentVariableData_v2 merges list by list; otherwise the server store is rebuilt from
	 * the database shipped in the archive. Thin-agent clients are stored afterwards on both paths,
	 * and their errors are only logged.
	 */
	public void importAgentVariableData(IAgentHandlers agentHandler) throws Exception {

		if (!new File(syncData.dataPath + "/db").exists() || syncData.syncVersion < 3) {
			importAgentVariableData_v2(agentHandler);
		} else {
			Agent agent = null;
			LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Database data."));
			sendKeepAlive(new String(" Importing Agent Database data."));
			try {
				agent = ServerManager.getInstance().getAgent(agentHandler.getAgentId());
				// Device count before the copy; a different count afterwards triggers rebuilding
				// both filter maps.
				int deviceCount = agentHandler.getDeviceHandler().getPrintDevices().count();

				DatabaseConfig databaseConfig = new DatabaseConfig(agentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog,
						syncData.dataPath + "/db", ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath());

				// Order of steps: back up the order table, clear the store, copy from the
				// archive's database, restore order states, drop the backup, then reinit the
				// agent. Order states can only be restored because the backup is taken before the
				// clear.
				StoreHandler.backupOrderTable(storeHandler.getStore(), LogManager.logger.getLogSync());

				StoreHandler.clearStore(storeHandler.getStore(), LogManager.logger.getLogSync());

				AgentStore sourceStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
				sourceStore.openDatabase(LogManager.logger.getLogSync());

				// The interface lock is taken before the copy and released after reinitAgent; the
				// finally block calls the release again.
				agent.getInterfaceLock(LogManager.logger.getLogSync());

				StoreHandler.copyStore(sourceStore, storeHandler.getStore(), false, LogManager.logger.getLogSync());

				sourceStore.closeDatabase();

				StoreHandler.restoreOrderStates(storeHandler.getStore(), LogManager.logger.getLogSync());

				StoreHandler.dropBackupOrderTable(storeHandler.getStore(), LogManager.logger.getLogSync());

				ServerManager.getInstance().reinitAgent(agentId);
				agent.releaseInterfaceLock(LogManager.logger.getLogSync());

				if (deviceCount != agentHandler.getDeviceHandler().getPrintDevices().count()) {
					agentHandler.getDeviceHandler().buildFilterMap();
					ServerManager.getInstance().buildFilterMap();
				}
			} catch (Exception e) {
				// Errors are logged, not rethrown, so the thin-agent step and the caller carry on.
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
			} finally {
				storeHandler.getStore().forceUpdate = false;
				agent.releaseInterfaceLock(LogManager.logger.getLogSync());
			}

			LogManager.logger.getLogSync()
					.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Finished Import of Agent Database data."));
			sendKeepAlive(new String(" Finished Import of Agent Database data."));
		}
		try {
			if (syncData.thinAgents != null) {
				AgentManager.getInstance().getAgentHandlerHolder(agentId).setThinAgentClients(syncData.thinAgents);
				AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().updateLocations(agentId);
				AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().save("thinAgentClients", agentId);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}
	}

	/**
	 * Merges the agent's lists into the server's in-memory handlers and persists them with
	 * forceUpdate raised: client, customer, contract, locations, recipients, recipient groups,
	 * clearings, device groups, supply parts, counter names, devices, order runs, inconsistent
	 * toner levels, tickets and events. Delta archives merge against localChangedItems; forced
	 * ones replace. The first error ends the import and is logged, not rethrown; forceUpdate is
	 * reset in finally.
	 */
	public void importAgentVariableData_v2(IAgentHandlers agentHandler) {
		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Database data."));
		sendKeepAlive(new String(" Importing Agent Database data."));
		try {
			IDeviceHandler devices = agentHandler.getDeviceHandler();
			IContactHandler contacts = agentHandler.getContactHandler();

			// contact items sync
			storeHandler.getStore().forceUpdate = true;

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Client data."));

			// On a delta the incoming client gets a new timestamp when properties changed, and the
			// current client's logins are synced with it before the incoming client replaces the
			// current one.
			if (syncData.client != null) {
				if (!syncData.forced) {
					if (syncData.client.syncPropertyChanges(contacts.getClient(), localChangedItems, syncData.changedItems))
						syncData.client.updateTimestamp();
					contacts.getClient().logins.Sync(syncData.client.logins, localChangedItems, syncData.changedItems, agentHandler);
				}
				contacts.setClient(syncData.client);
			} else {
				// No client in the archive: a stored client still reconciles its logins, against
				// null, with both change lists.
				if (contacts.getClient().recordTimestamp != null)
					contacts.getClient().logins.Sync(null, localChangedItems, syncData.changedItems, agentHandler);
			}
			// validate client data
			Client agentClient = contacts.getClient();
			// An agent client lacking contact number or company is filled from the server's client
			// when the server's has either value.
			if ((StringUtils.isNullOrEmpty(agentClient.contactNo) || StringUtils.isNullOrEmpty(agentClient.company))
					&& contacts.getClient().recordTimestamp != null) {
				Client serverClient = ContactManager.getInstance().getClient();
				if (!StringUtils.isNullOrEmpty(serverClient.contactNo) || !StringUtils.isNullOrEmpty(serverClient.company)) {
					agentClient.fillFrom(serverClient);
				}
			}

			if (contacts.getClient().recordTimestamp != null)
				storeHandler.persistContact(contacts.getClient());

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Customer data."));

			if (syncData.customer != null) {
				if (!syncData.forced) {
					if (syncData.customer.syncPropertyChanges(contacts.getCustomer(), localChangedItems, syncData.changedItems))
						syncData.customer.updateTimestamp();
					contacts.getCustomer().logins.Sync(syncData.customer.logins, localChangedItems, syncData.changedItems, agentHandler);
				}
				contacts.setCustomer(syncData.customer);
			} else {
				if (contacts.getCustomer().recordTimestamp != null)
					contacts.getCustomer().logins.Sync(null, localChangedItems, syncData.changedItems, agentHandler);
			}
			if (contacts.getCustomer().recordTimestamp != null)
				storeHandler.persistContact(contacts.getCustomer());

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Contracts data."));
			if (syncData.contract != null) {
				if (!syncData.forced) {
					if (syncData.contract.syncPropertyChanges(devices.getContract(), localChangedItems, syncData.changedItems))
						syncData.contract.updateTimestamp();
				}
				devices.setContract(syncData.contract);
				storeHandler.persistContract(devices.getContract());
			}

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Locations data."));
			contacts.getLocations().Sync(syncData.locations, localChangedItems, syncData.changedItems, agentHandler, null);
			// Locations and recipients go through the generic contacts persist method, hence the
			// cast to ReadWriteLockList.
			storeHandler.persistContacts((ReadWriteLockList) contacts.getLocations());

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Recipients data."));
			contacts.getRecipients().Sync(syncData.recipients, localChangedItems, syncData.changedItems, agentHandler);
			storeHandler.persistContacts((ReadWriteLockList) contacts.getRecipients());

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Recipient Groups data."));
			// Recipient group errors are swallowed so they do not end the rest of the import.
			try {
				contacts.getRecipientGroups().Sync(syncData.recipientGroups, localChangedItems, syncData.changedItems, agentHandler);
				storeHandler.persistRecipientGroups(contacts.getRecipientGroups());
			} catch (Exception ex) {
				// ignore recipient group exceptions
			}
			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Clearings data."));

			if (syncData.clearings != null)
				storeHandler.persistClearings(syncData.clearings);

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Device Groups data."));
			devices.getDeviceGroups().Sync(syncData.deviceGroups, localChangedItems, syncData.changedItems, agentHandler);

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Supply Parts data."));
			// Sync reports whether parts were deleted; only then are parts reassigned on the
			// devices.
			boolean deletedParts = devices.getSupplyParts().Sync(syncData.supplyParts, localChangedItems, syncData.changedItems, agentHandler);
			if (deletedParts)
				devices.reasignParts();

			if (syncData.tCounterNames != null) {
				LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent TCounter Names."));
				agentHandler.getDeviceHandler().getTCounterNames().sync(syncData.tCounterNames);
				storeHandler.persistTCounterNames(agentHandler.getDeviceHandler().getTCounterNames());
			}

			sendKeepAlive(null);
			int deviceCount = devices.getPrintDevices().count();
			// Version 1 archives carry managed and unmanaged devices inline; version 2 and up
			// carry ids whose XML files are read from deviceDataPath.
			if (syncData.syncVersion == 1) {
				LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Devices data."));
				devices.getPrintDevices().Sync(syncData.managedDevices, localChangedItems, syncData.changedItems, agentHandler, true);
				devices.getPrintDevices().Sync(syncData.unmanagedDevices, localChangedItems, syncData.changedItems, agentHandler, true);
			} else {
				LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Devices data."));
				devices.getPrintDevices().Sync(syncData.deviceIds, localChangedItems, syncData.changedItems, agentHandler, true, syncData.deviceDataPath,
						syncData.thinAgents);
			}
			sendKeepAlive(null);

			LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Order Runs data."));
			if (syncData.orderRuns != null)
				storeHandler.persistOrderRuns(syncData.orderRuns);

			// E.g. 10 devices before and 11 after rebuilds the agent's and the server's filter
			// maps; equal counts skip both.
			if (deviceCount != devices.getPrintDevices().count()) {
				devices.buildFilterMap();
				ServerManager.getInstance().buildFilterMap();
			}

			if (syncData.tCounterNames != null && syncData.tCounterNames.size() > 0)
				devices.setExtendedCounterEnabled(devices.getManagedDevices().isFetchExtendedCountersEnabled());

			if (syncData.incTonerlevels != null) {
				LogManager.logger.getLogSync()
						.fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent inconsistent TonerLevels data."));
				storeHandler.persistTonerIncLevels(syncData.incTonerlevels);
			}
			if (syncData.tickets != null) {
				LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Tickets data."));
				// The lists are local and discarded; they only serve to run sync for the incoming
				// tickets and events.
				TicketList dummyList = new TicketList();
				dummyList.sync(syncData.tickets, localChangedItems, syncData.changedItems, agentHandler, false);
			}
			if (syncData.events != null) {
				LogManager.logger.getLogSync().fine(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Importing Agent Events data."));
				DeviceEventList dummyList = new DeviceEventList();
				dummyList.sync(syncData.events, localChangedItems, syncData.changedItems, agentHandler, false);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
		} finally {
			storeHandler.getStore().forceUpdate = false;
		}

		LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Finished Import of Agent Database data."));
		sendKeepAlive(new String(" Finished Import of Agent Database data."));
	}

	/**
	 * Only the e-mail sync mode sends anything here; every other mode does nothing. Returns true
	 * in every case, whatever sendByMail reported.
	 */
	public boolean sendAgentData() throws Exception {
		boolean result = false;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		switch (SyncModes.get(syncConfig.getSyncMode())) {
		case eMail:
			LogManager.logger.getLogSync()
					.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Adding Agent Syncdata to mailout queue."));
			result = sendByMail(syncData.dataArchive);
			if (result)
				LogManager.logger.getLogSync()
						.info(new String("Agent: " + agentId + " JobId:" + syncData.syncJobId + " Agent Syncdata successfully added to mailout queue."));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns false when no receive address is set; otherwise builds a SyncData notification
	 * carrying the archive path, saves it and adds it to the queue.
	 */
	private boolean sendByMail(String dataArchive) throws Exception {
		// check for mail settings
		if (StringUtils.isNullOrEmpty(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncReceiveMailAddress()))
			return false;
		SyncData notification = new SyncData(agentId);
		notification.dataArchive = dataArchive;
		notification.build(null, null);
		notification.agentId = agentId;
		QueueManager.getInstance().saveNotification(notification);
		QueueManager.getInstance().queueAdd(notification);
		return true;
	}

	/**
	 * Scans the mail store for sync mails of all agents under the global mail sync lock. Mails
	 * from the server's own sender are skipped, the agent id is taken from the subject, and mails
	 * of valid, active agents are grouped per agent in sorted key order; each group runs through
	 * SyncExecutor while that agent's sync lock is held. Returns the ids whose run reported true.
	 * Marks are applied and the store disconnected in finally, then the mail lock is released.
	 */
	public static List<String> checkForAgentsMail(boolean calledByGUI) throws Exception {
		List<String> agentsList = new ArrayList<String>();
		List<MarkMailSync> markList = new ArrayList<MarkMailSync>();
		if (!ConfigManager.getSyncConfig().checkStoreConfig()) {
			LogManager.logger.getLogMail().warning(new String("Mail store not configured. Skipping incoming Mail handling"));
			if (calledByGUI)
				throw new LoggedException(new String("Mail store not configured. Skipping incoming Mail handling"));
			return agentsList;
		}
		MailStore incomingStore = new MailStore();
		List<Message> foundMessages = null;
		Map<String, List<Message>> agentMessages = new TreeMap<String, List<Message>>();
		try {
			LockManager.getInstance().getMailSyncLock();
			LogManager.logger.getLogSync().info(new String("Checking mail store for new agentsdata."));
			incomingStore.initProperties(ConfigManager.getSyncConfig().getMailStoreConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols());
			incomingStore.connect(ConfigManager.getNetworkConfig());

			foundMessages = incomingStore.searchSubjectStartsWith(false, ConfigManager.getSyncConfig().getSyncMailSubject());

			// strip regex marker from the sync subject
			String syncSubject = ConfigManager.getSyncConfig().getSyncMailSubject();
			// REGEX! marks the subject as a pattern; the marker and a trailing .* are removed so
			// the rest can be cut out of a subject, e.g. REGEX!Sync.* becomes Sync.
			if (syncSubject.startsWith("REGEX!")) {
				syncSubject = syncSubject.replace("REGEX!", "");
				if (syncSubject.endsWith(".*"))
					syncSubject = syncSubject.substring(0, syncSubject.length() - 2);
			}

			for (Message message : foundMessages) {
				if (MailUtils.addressEquals(message.getFrom()[0], ConfigManager.getSmtpConfig().getSenderAddress()))
					continue;

				// get agentId from subject
				String agentId = message.getSubject().replaceAll(syncSubject, "");
				// cut part info from subject if found
				agentId = agentId.replaceAll("\\(\\d*/\\d*\\)", "").trim();

				// By here the agent id is the subject with the sync subject removed, used as a
				// regex by replaceAll, and a part counter cut off, e.g. Sync X7 (2/3) becomes X7.
				if (ServerManager.getInstance().validateAgent(agentId)) {
					if (ServerManager.getInstance().isAgentActive(agentId)) {
						if (!agentMessages.containsKey(agentId)) {
							agentMessages.put(agentId, new ArrayList<Message>());
						}
						agentMessages.get(agentId).add(message);
					} else {
						if (message.getReceivedDate() != null)
							LogManager.logger.getLogSync()
									.info(new String("Found AgentData for agent: " + agentId + " Sent on: "
											+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()) + " Received on: "
											+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getReceivedDate())));
						else
							LogManager.logger.getLogSync()
									.info(new String("Found AgentData for agent: " + agentId + " Sent on: "
											+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate())));

						LogManager.logger.getLogSync().severe(new String("Agent: " + agentId + " is not flagged as active. Skipping Sync !!!"));
						continue;
					}
				} else {
					if (message.getReceivedDate() != null)
						LogManager.logger.getLogSync()
								.info(new String("Found AgentData for agent: " + agentId + " Sent on: "
										+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()) + " Received on: "
										+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getReceivedDate())));
					else
						LogManager.logger.getLogSync().info(new String("Found AgentData for agent: " + agentId + " Sent on: "
								+ new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate())));

					LogManager.logger.getLogSync().severe(new String("Agent: " + agentId + " is not allowed to sync with this server!!!"));
				}
			}
			for (String agentId : agentMessages.keySet()) {
				Agent agent = ServerManager.getInstance().getAgent(agentId);
				// An agent already locked, or unknown, is skipped without a log entry; its mails
				// get no mark and stay in the store.
				if (agent != null && !agent.syncLock.isLocked()) {
					if (agent.dbFail) {
						LogManager.logger.getLogSync().severe(new String("Agent: " + agentId + " Agent DB failure detected. Unable to Handle Syncdata"));
						// reply to gui
						if (calledByGUI)
							throw new LoggedException(new String("Agent: " + agentId + " Agent DB failure detected. Unable to Handle Syncdata"));
					} else {
						agent.getSyncLock(LogManager.logger.getLogSync());
						try {
							Future<Boolean> res = SyncExecutor.getInstance().runSyncReceiveMail(incomingStore, agentMessages.get(agentId), agentId,
									calledByGUI, markList);
							// res.get blocks until the executor has handled this agent's mails; an
							// ExecutionException is rethrown to the outer catch, which looks for a
							// closed folder.
							if (res.get()) {
								if (!agentsList.contains(agentId))
									agentsList.add(agentId);
							}
						} catch (ExecutionException e) {
							throw e;
						} catch (Exception e) {
							ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
							if (calledByGUI)
								throw new LoggedException(e);
						} finally {
							if (agent.syncLock.isHeldByCurrentThread())
								agent.releaseSyncLock(LogManager.logger.getLogSync());
						}
					}
				}
			}
		} catch (ExecutionException e) {
			// A closed folder makes the method build and connect a new store before logging, so
			// the finally block marks and disconnects through the new connection.
			if (e.getCause() instanceof FolderClosedIOException) {
				// reinit mail store
				incomingStore = new MailStore();
				incomingStore.initProperties(ConfigManager.getSyncConfig().getMailStoreConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols());
				incomingStore.connect(ConfigManager.getNetworkConfig());
			}
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			if (calledByGUI)
				throw new LoggedException(e);

		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			if (calledByGUI)
				throw new LoggedException(e);
		} finally {
			try {
				markHandledMails(incomingStore, markList);
				// Marks are applied before disconnecting.
				if (incomingStore != null)
					incomingStore.disconnect();
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				if (calledByGUI)
					throw new LoggedException(e);
			} finally {
				if (LockManager.getInstance().mailSyncLock.isHeldByCurrentThread())
					LockManager.getInstance().releaseMailSyncLock(LogManager.logger.getLogSync());
			}
		}

		return agentsList;
	}

	/**
	 * Single-agent form: a GUI call returns -9 at once when the mail lock is taken; otherwise it
	 * takes the mail lock and the agent's sync lock, fetches mails whose subject starts with the
	 * sync subject, a space and the agent id, drops the server's own mails and waits for
	 * SyncExecutor. Returns the number of mails found, own mails included, or 0; a locked or
	 * unknown agent also gives 0.
	 */
	public static int checkForAgentMail(String agentId, boolean calledByGUI) throws Exception {
		if (!ConfigManager.getSyncConfig().checkStoreConfig()) {
			LogManager.logger.getLogMail().warning("Mail store not configured. Skipping incoming Mail handling");
			if (calledByGUI)
				throw new LoggedException("Mail store not configured. Skipping incoming Mail handling");
			return 0;
		}
		Agent agent = ServerManager.getInstance().getAgent(agentId);
		List<MarkMailSync> markList = new ArrayList<MarkMailSync>();
		MailStore incomingStore = new MailStore();
		List<Message> foundMessages = null;
		List<Message> currentMessages = new ArrayList<Message>();
		try {
			if (LockManager.getInstance().mailSyncLock.isLocked() && calledByGUI)
				return -9;

			LockManager.getInstance().getMailSyncLock();
			if (agent != null && !agent.syncLock.isLocked()) {
				if (agent.dbFail) {
					throw new Exception("Agent DB failure detected. Unable to Handle Syncdata");
				} else {
					agent.getSyncLock(LogManager.logger.getLogSync());
					LogManager.logger.getLogSync().info(new String("Checking mail store for new agentdata agentId: " + agentId));

					incomingStore.initProperties(ConfigManager.getSyncConfig().getMailStoreConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols());
					incomingStore.connect(ConfigManager.getNetworkConfig());
					foundMessages = incomingStore.searchSubjectStartsWith(false, ConfigManager.getSyncConfig().getSyncMailSubject() + " " + agentId);

					for (Message message : foundMessages) {
						if (MailUtils.addressEquals(message.getFrom()[0], ConfigManager.getSmtpConfig().getSenderAddress()))
							continue;
						currentMessages.add(message);
					}
					Future<Boolean> res = SyncExecutor.getInstance().runSyncReceiveMail(incomingStore, currentMessages, agentId, calledByGUI, markList);
					res.get();
				}
			}
		} catch (ExecutionException e) {
			if (e.getCause() instanceof FolderClosedIOException) {
				// reinit mail store
				incomingStore = new MailStore();
				incomingStore.initProperties(ConfigManager.getSyncConfig().getMailStoreConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols());
				incomingStore.connect(ConfigManager.getNetworkConfig());
			}
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			if (calledByGUI)
				throw new LoggedException(e);

		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			if (calledByGUI)
				throw new LoggedException(e);
		} finally {
			try {
				markHandledMails(incomingStore, markList);
				if (incomingStore != null)
					incomingStore.disconnect();
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				if (calledByGUI)
					throw new LoggedException(e);
			} finally {
				if (LockManager.getInstance().mailSyncLock.isHeldByCurrentThread())
					LockManager.getInstance().releaseMailSyncLock(LogManager.logger.getLogSync());
				// Both locks are released only when this thread holds them, so exits before they
				// were taken skip the release.
				if (agent != null)
					if (agent.syncLock.isHeldByCurrentThread())
						agent.releaseSyncLock(LogManager.logger.getLogSync());
			}
		}
		if (foundMessages != null)
			return foundMessages.size();
		else
			return 0;
	}

	/**
	 * Works through the list from the front, removing each message once handled. A subject ending
	 * in (n/m) starts a multipart set: later messages whose chunk attachment has the same base
	 * name are gathered until m parts are counted, and the set is joined and imported. Returns
	 * false and stops as soon as a set is incomplete or an import returns false, leaving the rest
	 * for a later scan.
	 */
	public static boolean handleFoundMessages(MailStore incomingStore, List<Message> foundMessages, String agentId, boolean calledByGUI,
			List<MarkMailSync> markList) throws Exception {
		List<Message> partMessages = new ArrayList<Message>();
		while (foundMessages.size() > 0) {
			int idx = 0;
			Message message = foundMessages.get(idx);
			Pattern agentDataPartPattern = Pattern
					.compile(ConfigManager.getSyncConfig().getSyncMailSubject() + " " + agentId + " \\((\\d*)/(\\d*)\\)");
			Matcher matcher = agentDataPartPattern.matcher(message.getSubject());
			if (matcher.matches()) {
				int neededParts = Integer.parseInt(matcher.group(2));
				// A part message without a chunk attachment is removed from the list without being
				// handled.
				String baseArchiveName = getBaseArchiveName(incomingStore, message);
				if (!StringUtils.isNullOrEmpty(baseArchiveName)) {
					partMessages.clear();
					partMessages.add(message);
					idx++;
					int foundParts = 1;
					LogManager.logger.getLogSync()
							.info(new String("Found Multipart AgentData for agent: " + agentId + " Part: " + matcher.group(1) + " of: " + neededParts
									+ getMailDateString(message)));
					// Scans forward without removing anything, passing over parts of other sets,
					// and stops once foundParts reaches neededParts. A same-name message counts as
					// found even when its subject does not match, but only matching ones go into
					// partMessages.
					while (idx < foundMessages.size() && neededParts > foundParts) {
						message = foundMessages.get(idx);
						String baseArchiveName2 = getBaseArchiveName(incomingStore, message);
						if (baseArchiveName.equals(baseArchiveName2)) {
							foundParts++;
							matcher = agentDataPartPattern.matcher(message.getSubject());
							if (matcher.matches()) {
								LogManager.logger.getLogSync().info(new String("Found Multipart AgentData for agent: " + agentId + " Part: "
										+ matcher.group(1) + " of: " + neededParts + getMailDateString(message)));
								partMessages.add(message);
							}
						}
						idx++;
					}
					// An incomplete set returns false, so messages after it wait for a later scan
					// as well.
					if (foundParts == neededParts) {
						if (!receiveFromMailMultiPart(incomingStore, partMessages, calledByGUI, markList, agentId, Sync.getNewJobId())) {
							// ignore all following messages
							return false;
						} else {
							// Handled parts are removed by reference, and the outer loop starts
							// again at index 0.
							for (Message mes : partMessages)
								foundMessages.remove(mes);
						}
					} else {
						LogManager.logger.getLogSync()
								.info(new String("Multipart AgentData for agent: " + agentId + " is incomplete. Skipping mail handling until all parts have arrived."));
						// ignore all following messages
						return false;
					}
				} else
					foundMessages.remove(message);
			} else {
				LogManager.logger.getLogSync().info(new String("Found AgentData for agent: " + agentId + getMailDateString(message)));
				if (!receiveFromMail(incomingStore, message, calledByGUI, markList, agentId, Sync.getNewJobId())) {
					// ignore all other messages
					return false;
				} else
					foundMessages.remove(message);
			}
		}

		return true;
	}

	/**
	 * Both paths are made canonical, which resolves .. and links, and the name is accepted only
	 * when its file sits directly in baseDir. E.g. base /tmp with ../x.scd resolves to /x.scd,
	 * whose parent is /, and fails; sub/x.scd fails too because its parent is /tmp/sub.
	 */
	private static boolean isInsideFolder(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return base.equals(target.getParentFile());
	}

	/**
	 * Prefers the received date; mails without one show the sent date.
	 */
	private static String getMailDateString(Message message) throws Exception {
		if (message.getReceivedDate() != null)
			return new String(" Received on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getReceivedDate()));
		else
			return new String(" Sent on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()));
	}

	/**
	 * Returns the first chunk attachment's name passed through getFileWithoutExtension, or empty
	 * when none matches; parts whose results are equal are treated as one set.
	 */
	private static String getBaseArchiveName(MailStore incomingStore, Message message) throws Exception {
		String baseArchiveName = "";
		List<BodyPart> attachements = incomingStore.getAttachments(message);
		for (BodyPart attachement : attachements) {
			if (agentMultiDataPattern.matcher(attachement.getFileName()).matches()) {
				baseArchiveName = PathUtils.getFileWithoutExtension(attachement.getFileName());
				break;
			}
		}
		return baseArchiveName;
	}

	/**
	 * Writes each chunk attachment of the set into the temp folder, remembers the first chunk's
	 * path and archive name, and when FileSplitter can join the chunks, joins them, deletes the
	 * chunks, then parses and imports the archive. The result code decides the marks: 0 and 2 mark
	 * every part handled, 3 marks them failed, 1 adds none and returns false. Other paths return
	 * true, also when the chunks cannot be joined; the unpacked folder is removed in finally.
	 */
	public static boolean receiveFromMailMultiPart(MailStore incomingStore, List<Message> messages, boolean calledByGUI, List<MarkMailSync> markList,
			String agentId, long jobId) throws Exception {
		String chunkName = "";
		String archiveName = "";
		for (Message message : messages) {
			List<BodyPart> attachements = incomingStore.getAttachments(message);
			for (BodyPart attachement : attachements) {
				if (agentMultiDataPattern.matcher(attachement.getFileName()).matches()) {
					// Chunk names that would land outside the temp folder are skipped with a
					// warning.
					if (!isInsideFolder(getSystemConfig().getTempPath(), attachement.getFileName())) {
						LogManager.logger.getLogSync()
								.warning(new String("Agent: " + agentId + " Skipped attachment with invalid file name: " + attachement.getFileName()));
						continue;
					}
					String outName = getSystemConfig().getTempPath() + "/" + attachement.getFileName();
					// Each chunk is written through a 1 MB output buffer, with 4096 * 1024 passed
					// to rewrite.
					OutputStream output = new BufferedOutputStream(new FileOutputStream(outName), 1024 * 1024);
					FileUtils.rewrite(attachement.getInputStream(), output, 4096 * 1024);
					output.flush();
					output.close();
					if (StringUtils.isNullOrEmpty(chunkName)) {
						chunkName = getSystemConfig().getTempPath() + "/" + attachement.getFileName();
						archiveName = PathUtils.getFileWithoutExtension(attachement.getFileName());
					}
				}
			}
		}
		if (FileSplitter.canJoinFile(chunkName)) {
			FileSplitter.joinChunks(chunkName);
			FileSplitter.deleteAllChunks(chunkName);
			AgentSyncData syncData = null;
			try {
				// get agents key
				Key agentKey = null;
				// Only agentdata_3_ archives use the agent key for the zip; agentdata_2_ ones are
				// unzipped without a key and only their list file is read as encrypted.
				if (archiveName.contains("agentdata_3_")) {
					// new chiper
					agentKey = AgentManager.getInstance().getAgentKey(agentId);
				}

				syncData = parseDataArchive(getSystemConfig().getTempPath(), archiveName, agentId, jobId, agentKey);
				if (syncData != null) {
					if (syncData.lastUpSync != null && syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
					else if (syncData.lastUpSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
					else if (syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));
					// The caller's job id replaces the one stored in the archive.
					syncData.syncJobId = jobId;
					// An agent the server rejects is logged and true is returned without marks, so
					// the parts stay in the store.
					if (!ServerManager.getInstance().validateAgent(syncData.agentId)) {
						LogManager.logger.getLogSync().severe(new String("Agent: " + syncData.agentId + " is not allowed to sync with this server!!!"));
						// just log this error
						return true;
					} else {
						// A fresh handler per archive, so no instance state from earlier archives
						// reaches this import.
						ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(syncData.agentId);
						IntValue res = syncHandler.handleReceivedData(syncData, calledByGUI);
						switch (res.value) {
						case 0:
							for (Message message : messages) {
								MarkMailSync mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
							}
							return true;
						case 1:
							if (calledByGUI)
								throw new LoggedException(res.displayValue);
							return false;
						case 2:
							for (Message message : messages) {
								MarkMailSync mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
							}
							return true;
						case 3:
							for (Message message : messages) {
								MarkMailSync mark = new MarkMailSync();
								mark.markFailed = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
							}
							return true;
						default:
							break;
						}
					}
				}
			} catch (FolderClosedIOException e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from Agent: " + agentId + " !!!"));
				// preserve imap folder exception
				throw e;
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from Agent: " + agentId + " !!!"));
				if (calledByGUI)
					throw new LoggedException(e);
			} finally {
				try {
					if (syncData != null)
						cleanUp(syncData);
					syncData = null;
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}
		return true;
	}

	/**
	 * Handles each whole-archive attachment of one message: parses it from the attachment stream,
	 * imports it with a new handler and marks the message per result code as in the multipart
	 * form. Code 1 returns false, which stops handleFoundMessages. A rejected agent, or an error
	 * outside a GUI call, adds no mark, and true is returned after the last attachment.
	 */
	public static boolean receiveFromMail(MailStore incomingStore, Message message, boolean calledByGUI, List<MarkMailSync> markList, String agentId,
			long jobId) throws Exception {
		List<BodyPart> attachements = incomingStore.getAttachments(message);
		for (BodyPart attachement : attachements) {
			if (agentDataPattern.matcher(attachement.getFileName()).matches()) {
				AgentSyncData syncData = null;
				try {
					// get agents key
					Key agentKey = null;
					if (attachement.getFileName().contains("agentdata_3_")) {
						// new chiper
						agentKey = AgentManager.getInstance().getAgentKey(agentId);
					}

					// The attachment stream is parsed directly, with no copy on disk first.
					syncData = parseDataArchive(getSystemConfig().getTempPath(), attachement.getFileName(), attachement.getInputStream(), agentId, jobId,
							agentKey);
					if (syncData != null) {
						if (syncData.lastUpSync != null && syncData.lastDownSync != null)
							LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
									+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
						else if (syncData.lastUpSync != null)
							LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
									+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
						else if (syncData.lastDownSync != null)
							LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
									+ syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));
						syncData.syncJobId = jobId;
						if (!ServerManager.getInstance().validateAgent(syncData.agentId)) {
							LogManager.logger.getLogSync().severe(new String("Agent: " + syncData.agentId + " is not allowed to sync with this server!!!"));
							// just log this error
						} else {
							ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(syncData.agentId);
							IntValue res = syncHandler.handleReceivedData(syncData, calledByGUI);
							switch (res.value) {
							case 0:
								MarkMailSync mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
								return true;
							case 1:
								if (calledByGUI)
									throw new LoggedException(res.displayValue);
								return false;
							case 2:
								mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
								return true;
							case 3:
								mark = new MarkMailSync();
								mark.markFailed = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
								return true;
							default:
								break;
							}
						}
					}
				} catch (FolderClosedIOException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from Agent: " + agentId + " !!!"));
					// preserve imap folder exception
					throw e;
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					if (syncData != null)
						LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from Agent: " + agentId + " !!!"));
					if (calledByGUI)
						throw new LoggedException(e);
				} finally {
					try {
						if (syncData != null)
							cleanUp(syncData);
						syncData = null;
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Handles an archive uploaded through the GUI: it is parsed with no agent id, job id or key,
	 * agents the server rejects are refused, and the import runs under the agent's sync lock. Any
	 * result code above 0 and any error become a LoggedException for the caller; the unpacked
	 * folder is deleted in finally.
	 */
	public static void receiveFromUpload(Part part) throws Exception {

		if (agentDataPattern.matcher(part.getSubmittedFileName()).matches()) {
			AgentSyncData syncData = null;
			try {
				syncData = parseDataArchive(getSystemConfig().getTempPath(), part.getSubmittedFileName(), part.getInputStream(), "", 0, null);
				part.getInputStream().close();
				if (syncData != null) {
					LogManager.logger.getLogSync().info(new String("Agent: " + syncData.agentId + " Handling AgentData."));

					if (!ServerManager.getInstance().validateAgent(syncData.agentId)) {
						LogManager.logger.getLogSync().severe(new String("Agent: " + syncData.agentId + " is not allowed to sync with this server!!!"));
						throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().agentNotAllowed, syncData.agentId));
					}
					// An agent id that validates but has no Agent object is skipped without error.
					Agent agent = ServerManager.getInstance().getAgent(syncData.agentId);
					if (agent != null) {
						agent.getSyncLock(LogManager.logger.getLogSync());
						try {
							ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(syncData.agentId);
							IntValue res = syncHandler.handleReceivedData(syncData, true);
							if (res.value > 0)
								throw new LoggedException(res.displayValue);
						} finally {
							if (agent.syncLock.isHeldByCurrentThread())
								agent.releaseSyncLock(LogManager.logger.getLogSync());
						}
					}
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				LogManager.logger.getLogSync().severe(
						new String("Agent: " + (syncData != null ? syncData.agentId : "") + " Failed to handle sync data  !!!"));
				throw new LoggedException(e);
			} finally {
				try {
					if (syncData != null)
						cleanUp(syncData);
					syncData = null;
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}
	}

	/**
	 * Handles an archive posted over HTTP, with name, agent id, crypt flag and speed limit in
	 * headers. The body is read through a throttled stream, parsed, and imported under the agent's
	 * sync lock with the response attached for keep-alive text. Status: 200 for code 0, 406 for an
	 * agent the server rejects, 500 with a ServerErrorMessage header for other codes or errors. A
	 * name that is not a whole archive sets no status.
	 */
	public static void receiveFromRequest(HttpServletRequest req, HttpServletResponse resp, long jobId) throws Exception {
		String archiveName = req.getHeader("ArchiveName");
		String agentId = req.getHeader("AgentId");
		String crypted = req.getHeader("CryptArchive");
		Key agentKey = null;
		AgentSyncData syncData = null;

		// CryptArchive true fetches the agent's key, which parseDataArchive uses to decrypt the
		// zip.
		if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
			agentKey = AgentManager.getInstance().getAgentKey(agentId);

		boolean keepArchives = ServerSyncHandler.keepSyncArchives;
		if (agentDataPattern.matcher(archiveName).matches()) {
			try {
				String speedLimit = req.getHeader("SpeedLimit");
				int speed = 0;
				if (!StringUtils.isNullOrEmpty(speedLimit)) {
					try {
						speed = Integer.parseInt(speedLimit);
					} catch (Exception ex) {
					}
				} else
					speed = ConfigManager.getSyncConfig().getSyncPostSpeedLimit();

				// Speed 0 still wraps the stream, passing 0 to ThrottledInputStream.
				ThrottledInputStream in = new ThrottledInputStream(req.getInputStream(), speed * 1024);

				syncData = parseDataArchive(getSystemConfig().getTempPath(), archiveName, in, agentId, jobId, agentKey);
				in.close();
				if (syncData != null) {
					if (syncData.lastUpSync != null && syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
					else if (syncData.lastUpSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
					else if (syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));

					if (!ServerManager.getInstance().validateAgent(syncData.agentId)) {
						LogManager.logger.getLogSync().severe(
								new String("Agent: " + syncData.agentId + " is not allowed to sync with this server!!!. Job: " + jobId));
						resp.setStatus(406);
					} else {
						Agent agent = ServerManager.getInstance().getAgent(syncData.agentId);
						if (agent != null) {
							if (agent.dbFail) {
								throw new Exception(new String("Agent DB failure detected. Unable to Handle Syncdata"));
							} else {
								agent.getSyncLock(LogManager.logger.getLogSync());
								try {
									ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(syncData.agentId);
									// keepArchives is read again from the constant; the finally
									// block uses it to decide whether the unpacked folder is
									// removed.
									keepArchives = ServerSyncHandler.keepSyncArchives;
									syncHandler.response = resp;
									syncData.syncJobId = jobId;
									req.setAttribute("de.simpleclicks.futureStarted", 2);
									IntValue res = syncHandler.handleReceivedData(syncData, false);
									if (res.value == 0)
										resp.setStatus(HttpServletResponse.SC_OK);
									else {
										resp.addHeader("ServerErrorMessage", res.displayValue);
										LogManager.logger.getLogSync()
												.severe(new String("Agent: " + syncData.agentId + " Failed to handle sync data !!!. Job: " + jobId));
										resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
									}
									syncHandler = null;
								} finally {
									if (agent.syncLock.isHeldByCurrentThread())
										agent.releaseSyncLock(LogManager.logger.getLogSync());
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				LogManager.logger.getLogSync().severe(new String(
						"Agent: " + (syncData != null ? syncData.agentId : agentId) + " Failed to handle sync data !!!. Job: " + jobId));
				resp.addHeader("ServerErrorMessage", e.getMessage());
				// Only a response still at 200 is turned into 500; a status set earlier is kept.
				if (resp.getStatus() == HttpServletResponse.SC_OK)
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				try {
					if (syncData != null && !keepArchives)
						cleanUp(syncData);
					syncData = null;
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}
	}

	/**
	 * Same flow and status codes as receiveFromRequest for an upload stored by
	 * preCacheDataArchive; the archive is unpacked from disk by parseCachedDataArchive instead of
	 * being read from the request body.
	 */
	public static void receiveFromPushRequest(AgentSyncData syncData, HttpServletRequest req, HttpServletResponse resp, long jobId) throws Exception {

		String archiveName = syncData.dataArchive;
		String agentId = syncData.agentId;

		boolean keepArchives = ServerSyncHandler.keepSyncArchives;
		if (agentDataPattern.matcher(archiveName).matches()) {
			try {
				syncData = parseCachedDataArchive(getSystemConfig().getTempPath(), archiveName, syncData, agentId, jobId);
				if (syncData != null) {
					if (syncData.lastUpSync != null && syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
					else if (syncData.lastUpSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
					else if (syncData.lastDownSync != null)
						LogManager.logger.getLogSync().info(new String("Agent: " + agentId + " JobId:" + jobId + " Handling AgentData. (ST:"
								+ syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));

					if (!ServerManager.getInstance().validateAgent(syncData.agentId)) {
						LogManager.logger.getLogSync().severe(
								new String("Agent: " + syncData.agentId + " is not allowed to sync with this server!!!. Job: " + jobId));
						resp.setStatus(406);
					} else {
						Agent agent = ServerManager.getInstance().getAgent(syncData.agentId);
						if (agent != null) {
							if (agent.dbFail) {
								throw new Exception(new String("Server Agent DB failure detected. Unable to Handle Syncdata"));
							} else {
								agent.getSyncLock(LogManager.logger.getLogSync());
								try {
									ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(syncData.agentId);
									keepArchives = ServerSyncHandler.keepSyncArchives;
									syncHandler.response = resp;
									syncData.syncJobId = jobId;
									req.setAttribute("de.simpleclicks.futureStarted", 2);
									IntValue res = syncHandler.handleReceivedData(syncData, false);
									if (res.value == 0)
										resp.setStatus(HttpServletResponse.SC_OK);
									else {
										resp.addHeader("ServerErrorMessage", res.displayValue);
										LogManager.logger.getLogSync()
												.severe(new String("Agent: " + syncData.agentId + " Failed to handle sync data !!!. Job: " + jobId));
										resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
									}
									syncHandler = null;
								} finally {
									if (agent.syncLock.isHeldByCurrentThread())
										agent.releaseSyncLock(LogManager.logger.getLogSync());
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				LogManager.logger.getLogSync().severe(new String("Agent: " + syncData.agentId + " Failed to handle sync data !!!. Job: " + jobId));
				resp.addHeader("ServerErrorMessage", e.getMessage());
				if (resp.getStatus() == HttpServletResponse.SC_OK)
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				try {
					if (syncData != null && !keepArchives)
						cleanUp(syncData);
					syncData = null;
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}
	}

	/**
	 * Applies the marks collected during processing, in list order; a mark can be handled, failed
	 * or neither, and a neither mark changes nothing.
	 */
	public static void markHandledMails(MailStore incomingStore, List<MarkMailSync> markList) throws Exception {
		for (MarkMailSync mark : markList) {
			if (mark.markHandled)
				markAsHandled(incomingStore, mark.markMessage, mark.markDate);
			if (mark.markFailed)
				markAsFailed(incomingStore, mark.markMessage, mark.failedText, mark.markDate);
		}
	}

	/**
	 * IMAP stores keep a copy with the handled date in front of the subject when keepSyncMails is
	 * set, then delete the original; POP3 types only delete; any other type leaves the message.
	 * E.g. subject Sync X7 becomes [dd-MM-yyyy HH:mm] Sync X7 with the handled date filled in.
	 */
	private static void markAsHandled(MailStore incomingStore, Message message, Date handledDate) throws Exception {
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
		case IMAP:
		case IMAP_SSL:
		case IMAP_TLS:
		case IMAP_TLS_SSL:
			if (ConfigManager.getSyncConfig().isKeepSyncMails()) {
				MimeMessage newmsg = new MimeMessage((MimeMessage) message);
				newmsg.setSubject(new String("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject()));
				incomingStore.addMessage(newmsg);
			}
			incomingStore.deleteMessage(message);
			break;
		// This IMAP type also copies the new subject into the Thread-Topic header of the kept
		// copy.
		case O365_IMAP:
			if (ConfigManager.getSyncConfig().isKeepSyncMails()) {
				MimeMessage newmsg = new MimeMessage((MimeMessage) message);
				newmsg.setSubject(new String("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject()));
				newmsg.setHeader("Thread-Topic", newmsg.getSubject());
				incomingStore.addMessage(newmsg);
			}
			incomingStore.deleteMessage(message);
			break;
		case POP3:
		case POP3_SSL:
		case POP3_TLS:
		case POP3_TLS_SSL:
		case O365_POP:
			incomingStore.deleteMessage(message);
			break;
		default:
			break;
		}
	}

	/**
	 * Like markAsHandled, but the kept copy's subject starts with Failed, the date and the mark's
	 * failedText in brackets, e.g. [Failed: dd-MM-yyyy HH:mm] [text] Sync X7.
	 */
	private static void markAsFailed(MailStore incomingStore, Message message, String error, Date handledDate) throws Exception {
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
		case IMAP:
		case IMAP_SSL:
		case IMAP_TLS:
		case IMAP_TLS_SSL:
			if (ConfigManager.getSyncConfig().isKeepSyncMails()) {
				MimeMessage newmsg = new MimeMessage((MimeMessage) message);
				newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] [" + error + "] " + message.getSubject());
				incomingStore.addMessage(newmsg);
			}
			incomingStore.deleteMessage(message);
			break;
		case O365_IMAP:
			if (ConfigManager.getSyncConfig().isKeepSyncMails()) {
				MimeMessage newmsg = new MimeMessage((MimeMessage) message);
				newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] [" + error + "] " + message.getSubject());
				newmsg.setHeader("Thread-Topic", newmsg.getSubject());
				incomingStore.addMessage(newmsg);
			}
			incomingStore.deleteMessage(message);
			break;
		case POP3:
		case POP3_SSL:
		case POP3_TLS:
		case POP3_TLS_SSL:
		case O365_POP:
			incomingStore.deleteMessage(message);
			break;
		default:
			break;
		}
	}
}
