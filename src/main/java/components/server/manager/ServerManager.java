/*
 * Coordinates every agent the server knows about, from a single lazily created instance.
 * loadAgents fills the agent list from the store and gives each agent its handlers and its own
 * database, either one after another or on a thread pool; most other methods then walk that list
 * and skip agents marked dbFail, inactive or not visible to the given login. A cached global
 * supply-part list is merged from the agents, pushed back to them, imported and cleaned, and each
 * bulk operation on it holds supplyUpdateLock exclusively, refusing to start rather than waiting.
 * Manufacturer and model pick lists are built lazily into filterMap and supplyFilterMap under
 * their own read-write locks. Imports and exports go through template-driven CSV or XLSX
 * renderers, and per-agent service subscriptions are read and changed under the object monitor.
 */
package components.server.manager;

import components.agent.handler.AgentHandlers;
import components.agent.handler.StoreHandler;
import components.agent.history.EventHistory;
import components.agent.history.TicketHistory;
import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.statistics.DeviceStatistics;
import components.agent.statistics.TonerStatistics;
import components.agent.store.AgentStore;
import components.agent.store.FixLevel;
import components.base.error.ErrorHandler;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.services.AgentServiceList;
import components.base.thread.CustomThreadFactoryBuilder;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventTypes;
import components.common.objects.StringValue;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.history.HistoryList;
import components.core.netscan.ScanResult;
import components.server.agentdata.Agent;
import components.server.agentdata.AgentList;
import components.server.backend.soap.objects.ServerAccounting;
import components.server.locale.ThreadLocalizer;
import components.server.store.ServerStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ServerManager {
	/**
	 * Created on the first getInstance call and then returned for every later call.
	 */
	private static ServerManager instance = null;
	/**
	 * loadAgents replaces this reference with a new list, so loops elsewhere take a toArray
	 * snapshot or a filtered copy before iterating.
	 */
	private AgentList agents = new AgentList();
	/**
	 * Replaced as a whole by loadAgentsServices and setAgentsServices, and written to
	 * agentServices.xml only by saveAgentsServices.
	 */
	private AgentServiceList agentsServices = new AgentServiceList();
	/**
	 * Stays false until the first loadAgents pass ends, so the agentOnce.sql and agentScript.sql
	 * scripts run against agent databases only during that first pass in a process.
	 */
	private boolean injectRunned = false;
	/**
	 * Guards filterMap: buildFilterMap takes the write side and getManufacturers and getModels
	 * take the read side.
	 */
	private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
	/**
	 * The bulk supply methods claim the write side with tryWriteLocked and throw the localized
	 * suppliesUpdateRunning message when it is taken, so two supply maintenance runs never
	 * overlap.
	 */
	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();
	/**
	 * Guards supplyFilterMap in the same way filterMapLock guards filterMap.
	 */
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	/**
	 * Null means not loaded yet. getGlobalParts loads it from StoreManager, and
	 * deleteGlobalPartsList and cleanUnusedGlobalParts set it back to null so the next access
	 * reloads it.
	 */
	private SupplyPartList globalSupplyParts = null;
	/**
	 * Maps each manufacturer to its sorted model names, with the "" key holding the models of all
	 * manufacturers.
	 */
	private Map<String, ArrayList<String>> filterMap;
	/**
	 * Same shape as filterMap, but built from the global supply parts with upper-cased
	 * manufacturer keys.
	 */
	private Map<String, ArrayList<String>> supplyFilterMap;

	public static ServerManager getInstance() {
		if (instance == null) {
			instance = new ServerManager();
		}
		return instance;
	}

	public AgentList getAgents() {
		return agents;
	}


	/**
	 * Synchronized so that only one thread loads the cache. When the load throws, the exception is
	 * passed to ErrorHandler, null is returned and the next call tries again, so callers that
	 * dereference the result directly fail on that path.
	 */
	public synchronized SupplyPartList getGlobalParts() {
		if (globalSupplyParts == null) {
			try {
				globalSupplyParts = StoreManager.getInstance()
						.loadGlobalSupplyParts();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
		return globalSupplyParts;
	}

	/**
	 * Deletes the stored global part list and drops the cache. It throws at once when another
	 * supply update holds the lock.
	 */
	public void deleteGlobalPartsList() throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			StoreManager.getInstance().deleteGlobalSupplyPartList();
			// Clearing the cache makes the next getGlobalParts call load again from the store
			// instead of returning the deleted entries.
			globalSupplyParts = null;
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
	}

	/**
	 * Copies the editable fields of one part onto the matching global entry and persists it, then
	 * brings every eligible agent's copy in line. Eligible means not dbFail, using global parts
	 * and not inactive, the same test the other supply methods use.
	 */
	public void updateGlobalPart(SupplyPart part) throws Exception {
		// Only checks whether a bulk update is running and does not take the lock itself, so the
		// steps below are not held exclusive against other single-part updates.
		if (supplyUpdateLock.isWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		// The global entry is looked up by id only. When no entry has that id, the global step is
		// skipped but the agents below still receive the part.
		SupplyPart target = getGlobalParts().getById(part.partId);
		if (target != null) {
			target.supplyPartNo = part.supplyPartNo;
			target.supplyPartDescription = part.supplyPartDescription;
			target.supplyPagesReach = part.supplyPagesReach;
			target.supplyPagesCoverage = part.supplyPagesCoverage;
			target.orderSupply = part.orderSupply;
			target.querySupply = part.querySupply;
			target.allowInterpolate = part.allowInterpolate;
			target.forceInterpolate = part.forceInterpolate;
			target.updateTimestamp();
			StoreManager.getInstance().persistGlobalSupplyPart(target);
		}
		// Iterates over an array snapshot, so agents added or removed meanwhile do not disturb the
		// loop.
		for (Agent agent : agents
				.toArray(new Agent[agents.size()])) {
			if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
				SupplyPart agentPart = agent.getAgentHandler().getDeviceHandler().getSupplyParts().getById(part.partId);
				// No part with the same id, so it falls back to a content match through getByPart,
				// which can find the same part stored under another id.
				if (agentPart == null) {
					agentPart = agent.getAgentHandler().getDeviceHandler().getSupplyParts().getByPart(part);
				}
				// The agent has no such part: a clone goes into its in-memory list and the
				// incoming part is written to the agent store.
				if (agentPart == null) {
					agent.getAgentHandler().getDeviceHandler().getSupplyParts().add(part.clonePart());
					agent.getAgentHandler().getStoreHandler().persistSupplyPart(part);
				} else {
					// Matched by content but under a different id: the agent's copy is removed and
					// deleted, then re-added under the global id. For example, with global id A
					// and agent id B, B is dropped and a clone carrying id A is added and
					// persisted.
					if (agentPart.partId.compareTo(part.partId) != 0) {
						agent.getAgentHandler().getDeviceHandler().getSupplyParts().remove(agentPart);
						agent.getAgentHandler().getStoreHandler().deletePart(agentPart);
						// The timestamp is refreshed before cloning, so both the in-memory clone
						// and the persisted row carry the new time.
						part.updateTimestamp();
						agent.getAgentHandler().getDeviceHandler().getSupplyParts().add(part.clonePart());
						agent.getAgentHandler().getStoreHandler().persistSupplyPart(part);
					} else {
						agentPart.supplyPartNo = part.supplyPartNo;
						agentPart.supplyPartDescription = part.supplyPartDescription;
						agentPart.supplyPagesReach = part.supplyPagesReach;
						agentPart.supplyPagesCoverage = part.supplyPagesCoverage;
						agentPart.orderSupply = part.orderSupply;
						agentPart.querySupply = part.querySupply;
						agentPart.allowInterpolate = part.allowInterpolate;
						agentPart.forceInterpolate = part.forceInterpolate;
						agentPart.updateTimestamp();
						agent.getAgentHandler().getStoreHandler().persistSupplyPart(agentPart);
					}
				}
			}
		}
	}

	/**
	 * Merges the supply parts of all eligible agents into one list keyed by getUniqueKey,
	 * combining fields when several agents hold the same key. The first object seen for a key is
	 * the agent's own SupplyPart, and the merge writes into that object.
	 */
	public SupplyPartList getSupplyParts(UserLogin login) throws Exception {
		HashMap<String, SupplyPart> map = new HashMap<String, SupplyPart>();
		SupplyPartList resList = new SupplyPartList();
		// Reads the field into a local variable once, so a concurrent loadAgents that swaps the
		// list does not change which agents this pass sees.
		AgentList agents = null;
		agents = this.agents;
		for (Agent agent : agents.toArray(new Agent[agents.size()])) {
			if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
				for (SupplyPart p : agent.getAgentHandler().getDeviceHandler().getSupplyParts()) {
					String key = p.getUniqueKey();
					// Duplicate key: the entry already in the map (e) is completed or overridden
					// from the later agent's part (p) by the rules below.
					if (map.containsKey(key)) {
						SupplyPart e = map.get(key);
						// A missing part number is always filled from a later agent, whatever the
						// timestamps.
						if (StringUtils.isNullOrEmpty(e.supplyPartNo)) {
							e.supplyPartNo = p.supplyPartNo;
						}
						// Reach is filled only while the kept entry has 0. Example: e has 0 and p
						// has 3000, so e becomes 3000; when e already has 2500 this step keeps it.
						if (p.supplyPagesReach > 0 && e.supplyPagesReach == 0) {
							e.supplyPagesReach = p.supplyPagesReach;
						}
						// A coverage of 5 on the kept entry gives way to any other coverage value
						// from a later agent.
						if (e.supplyPagesCoverage == 5 && p.supplyPagesCoverage != 5) {
							e.supplyPagesCoverage = p.supplyPagesCoverage;
						}
						// Null descriptions on both sides are turned into empty strings, so the
						// equalsIgnoreCase calls below cannot hit null.
						if (e.supplyPartDescription == null) {
							e.supplyPartDescription = "";
						}
						if (e.tonerDescription == null) {
							e.tonerDescription = "";
						}
						if (p.supplyPartDescription == null) {
							p.supplyPartDescription = "";
						}
						if (p.tonerDescription == null) {
							p.tonerDescription = "";
						}
						// The newer record wins only if it has a part number or the kept one has
						// none. Example: e holds part number X and p is newer with an empty
						// number, so the condition is false and e keeps X along with its flags.
						if (p.recordTimestamp.compareTo(e.recordTimestamp) > 0 && (!StringUtils.isNullOrEmpty(p.supplyPartNo) || StringUtils.isNullOrEmpty(e.supplyPartNo))) {
							e.supplyPartNo = p.supplyPartNo;
							// On the newer-record path, reach is overwritten only when both values
							// are positive, so a 0 from the newer part never erases a known reach.
							if (p.supplyPagesReach > 0 && e.supplyPagesReach > 0) {
								e.supplyPagesReach = p.supplyPagesReach;
							}
							if ((e.supplyPartDescription != null && p.supplyPartDescription != null)) {
								// The kept description is replaced only when it merely repeats its
								// toner description and the newer part has a description of its
								// own.
								if (e.supplyPartDescription.equalsIgnoreCase(e.tonerDescription) && !p.supplyPartDescription.equalsIgnoreCase(p.tonerDescription)) {
									e.supplyPartDescription = p.supplyPartDescription;
								}
							}
							// Coverage is copied only when neither side holds 5, the value treated
							// apart above.
							if ((e.supplyPagesCoverage != 5 && p.supplyPagesCoverage != 5)) {
								e.supplyPagesCoverage = p.supplyPagesCoverage;
							}
							// The four flags are always taken from the newer record once it wins.
							e.querySupply = p.querySupply;
							e.orderSupply = p.orderSupply;
							e.allowInterpolate = p.allowInterpolate;
							e.forceInterpolate = p.forceInterpolate;
						}
					} else {
						map.put(key, p);
					}
				}
			}
		}
		// The merged parts go into a fresh list sorted by manufacturer and model, while the
		// objects inside are still the agents' own.
		resList.addAll(map.values());
		resList.sortByManuModel();
		return resList;
	}

	/**
	 * Folds the parts merged from all agents into the global list. New parts are added and
	 * existing ones only have their blank fields filled; flagUpdateAllowed decides whether the
	 * order, query and interpolate flags are overwritten too.
	 */
	public void updateGlobalPartsList(boolean flagUpdateAllowed) throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			// Gathers the merged view of every eligible agent's parts, with the rules described in
			// getSupplyParts.
			SupplyPartList parts = getSupplyParts(null);
			for (SupplyPart part : parts) {
				SupplyPart target = getGlobalParts().getById(part.partId);
				// Looks up by id first and falls back to a content match, as updateGlobalPart
				// does.
				if (target == null) {
					target = getGlobalParts().getByPart(part);
				}
				// Unknown part: a clone goes into the cache and the merged part itself is
				// persisted.
				if (target == null) {
					getGlobalParts().add(part.clonePart());
					StoreManager.getInstance().persistGlobalSupplyPart(part);
				} else {
					// Only empty or non-positive global fields take the agent value. Example: a
					// global reach of 0 becomes 3000 from the agent, while a global reach of 2500
					// stays.
					if (StringUtils.isNullOrEmpty(target.supplyPartNo)) {
						target.supplyPartNo = part.supplyPartNo;
					}
					if (StringUtils.isNullOrEmpty(target.supplyPartDescription)) {
						target.supplyPartDescription = part.supplyPartDescription;
					}
					if (target.supplyPagesReach <= 0) {
						target.supplyPagesReach = part.supplyPagesReach;
					}
					if (target.supplyPagesCoverage <= 0) {
						target.supplyPagesCoverage = part.supplyPagesCoverage;
					}
					if (flagUpdateAllowed) {
						target.orderSupply = part.orderSupply;
						target.querySupply = part.querySupply;
						target.allowInterpolate = part.allowInterpolate;
						target.forceInterpolate = part.forceInterpolate;
					}
					// Every matched part gets a new timestamp and is persisted, even when no field
					// changed.
					target.updateTimestamp();
					StoreManager.getInstance().persistGlobalSupplyPart(target);
				}
			}
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
	}

	/**
	 * Starts from a copy of all global parts as candidates for deletion, strikes out every part
	 * still in use, then deletes the rest from the global store and from each eligible agent.
	 * fullClean decides how use is found: by walking each agent's toners, or by the parts lists
	 * the agents currently hold.
	 */
	public void cleanUnusedGlobalParts(boolean fullClean) throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			LogManager.logger.getLog().info("Removing unused Global Parts");
			int deleted = 0;
			SupplyPartList unusedParts = new SupplyPartList();
			unusedParts.addAll(getGlobalParts());
			// Iterates over an array copy because entries are removed from unusedParts inside the
			// loop.
			for (SupplyPart keepPart : unusedParts.toArray(new SupplyPart[unusedParts.size()])) {
				if (!StringUtils.isNullOrEmpty(keepPart.manufacturer) && !StringUtils.isNullOrEmpty(keepPart.tonerDescription)) {
					// For the two manufacturer names checked here, parts whose toner description
					// ends in "s" (any case) are dropped from the candidates, so they are never
					// deleted by this method.
					if (keepPart.manufacturer.equalsIgnoreCase("kyocera") || keepPart.manufacturer.equalsIgnoreCase("utax")) {
						if (keepPart.tonerDescription.toLowerCase().endsWith("s")) {
							unusedParts.remove(keepPart);
						}
					}
				}
			}
			// Full clean: each agent first reassigns parts to its devices, then every toner's
			// assigned part counts as used.
			if (fullClean) {
				for (Agent agent : agents
						.toArray(new Agent[agents.size()])) {
					if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
						agent.getAgentHandler().getDeviceHandler().reasignParts();
						for (NetworkDevice device : agent.getAgentHandler().getDeviceHandler().getPrintDevices()) {
							for (Toner toner : device.printDevice.toners) {
								// A toner whose max level is -99999 or -2 takes the max level
								// found in its level history and has its part cleared when such a
								// level exists, so the part it had no longer counts as used.
								if (toner.tonerMaxLevel == -99999 || toner.tonerMaxLevel == -2) {
									TonerLevel level = toner.tonerLevels.getMaxLevel();
									if (level != null) {
										toner.tonerMaxLevel = level.tonerMaxLevel;
										toner.setPart(null);
									}
								}
								// Matched by content through getByPart, so a used part under
								// another id also removes the global candidate.
								if (unusedParts.getByPart(toner.getPart()) != null) {
									unusedParts.remove(unusedParts.getByPart(toner.getPart()));
								}
							}
						}
					}
				}
			} else {
				// Light clean: a global part counts as used if any eligible agent's parts list
				// holds a content match, as merged by getSupplyParts.
				SupplyPartList usedParts = getSupplyParts(null);
				for (SupplyPart part : usedParts) {
					if (unusedParts.getByPart(part) != null) {
						unusedParts.remove(unusedParts.getByPart(part));
					}
				}
			}
			// The remaining candidates are deleted from the global store directly, and the cache
			// is reset afterwards instead of being edited.
			for (SupplyPart part : unusedParts) {
				StoreManager.getInstance().getStore().deleteGlobalSupplyPart(part);
				deleted += 1;
			}
			globalSupplyParts = null;
			LogManager.logger.getLog().info(String.format("Removed %d unneeded global parts", deleted));
			// The same candidates are deleted from each eligible agent's store, then the agent's
			// device handler reloads its parts so memory matches the store.
			for (Agent agent : agents.toArray(new Agent[agents.size()])) {
				if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
					LogManager.logger.getLog().info(String.format("Removing unneeded global parts from Agent: %s", agent.agentId));
					for (SupplyPart part : unusedParts) {
						AgentManager.getInstance().getStoreHandler(agent.agentId).deletePart(part);
					}
					AgentManager.getInstance().getDeviceHandler(agent.agentId).loadSupplyParts();
				}
			}
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
		// Logged only when the cleanup finished without an exception, after the lock was released.
		LogManager.logger.getLog().info("Finnished removing unused Global Parts");
	}

	/**
	 * Pushes the global list to every eligible agent. With importOnlyNeeded each agent imports
	 * only the parts it needs; otherwise its supplies list is cleared and the whole global list is
	 * imported.
	 */
	public void distributeGlobalPartsList(boolean importOnlyNeeded) throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			for (Agent agent : agents
					.toArray(new Agent[agents.size()])) {
				if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
					if (importOnlyNeeded) {
						AgentManager.getInstance().getDeviceHandler(agent.agentId)
								.importNeededSupplyParts(getInstance().getGlobalParts(), false, null);
					} else {
						AgentManager.getInstance().getDeviceHandler(agent.agentId).clearSuppliesList();
						AgentManager.getInstance().getDeviceHandler(agent.agentId).importSuppliesList(getInstance().getGlobalParts(), false);
					}
				}
			}
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
	}

	/**
	 * Has each eligible agent's device handler drop its unused parts, while holding the supply
	 * lock so no other supply update runs at the same time.
	 */
	public void cleanUnusedAgentParts() throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			LogManager.logger.getLog().info("Removing unused Parts from Agents");
			for (Agent agent : agents
					.toArray(new Agent[agents.size()])) {
				if (!agent.dbFail && agent.useGlobalParts && !agent.agentInactive) {
					AgentManager.getInstance().getDeviceHandler(agent.agentId).cleanUnusedParts();
				}
			}
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
		LogManager.logger.getLog().info("Finnished removing unused Parts from Agents");
	}

	/**
	 * Reads a CSV or XLSX supply list and writes it into the global list in one database
	 * transaction. Each row is matched by id when it has one, then by content; unknown rows are
	 * added, and changed rows replace the old entry. Rows that match an existing part unchanged
	 * are counted neither as added nor as updated.
	 */
	public void importGlobalSupplyPartList(InputStream stream, String fileName)
			throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			int updated = 0;
			int added = 0;
			LogManager.logger.getLog().info("Importing Global SupplyPart List");
			SupplyPartList supplyList = loadSuppliesList(stream, fileName);
			ServerStore target = StoreManager.getInstance().getStore();
			// Auto-commit is switched off so all deletes and inserts are committed together in the
			// finally block below.
			target.getDataStore().connection.setAutoCommit(false);
			// For the embedded HSQL engine, file logging is switched off and a checkpoint is taken
			// before the bulk write; the finally block takes a checkpoint and switches logging
			// back on.
			if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				target.execStatement("SET FILES LOG FALSE");
				target.execStatement("CHECKPOINT");
			}
			try {
				for (SupplyPart inPart : supplyList) {
					SupplyPart oldpart = null;
					// An empty partId skips the id lookup and goes straight to the content match.
					if (!StringUtils.isNullOrEmpty(inPart.partId)) {
						oldpart = getGlobalParts().getById(inPart.partId);
					}
					if (oldpart == null) {
						oldpart = getGlobalParts().getByPart(inPart);
					}
					if (oldpart == null) {
						// The stored and cached object is a clone with a fresh timestamp, not the
						// parsed row.
						SupplyPart outPart = inPart.clonePart();
						outPart.updateTimestamp();
						StoreManager.getInstance().persistGlobalSupplyPart(outPart);
						getGlobalParts().add(outPart);
						added += 1;
					} else {
						// A changed part is not edited in place: the old entry is deleted from
						// store and cache and a fresh clone is added, so the old object is gone.
						if (!inPart.matches(oldpart)) {
							StoreManager.getInstance().deleteGlobalSupplyPart(oldpart);
							getGlobalParts().delete(oldpart);
							SupplyPart updatedPart = inPart.clonePart();
							updatedPart.updateTimestamp();
							getGlobalParts().add(updatedPart);
							StoreManager.getInstance().persistGlobalSupplyPart(updatedPart);
							updated += 1;
						}
					}
				}
			} finally {
				// Runs whether or not the loop threw, so rows handled before a failure are still
				// committed and auto-commit is restored.
				if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
					target.execStatement("CHECKPOINT");
					target.execStatement("SET FILES LOG TRUE");
				}
				target.getDataStore().connection.commit();
				target.getDataStore().connection.setAutoCommit(true);
			}
			LogManager.logger.getLog().info(String.format("Updated %d global parts / added %d new global parts ", updated, added));
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
	}

	/**
	 * Parses the uploaded stream against the /import/SupplyParts.xml template into SupplyPart
	 * objects. It also claims supplyUpdateLock with tryWriteLocked and releases it in its own
	 * finally.
	 */
	private SupplyPartList loadSuppliesList(InputStream stream, String fileName)
			throws Exception {
		if (!supplyUpdateLock.tryWriteLocked()) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().suppliesUpdateRunning);
		}
		try {
			SupplyPartList resList = new SupplyPartList();
			String defFile = "/import/SupplyParts.xml";
			FieldReader impFile = null;
			FieldRenderer renderer;
			// The extension test is exact and case-sensitive: only "xlsx" uses the spreadsheet
			// reader, and every other name, "XLSX" included, is read as CSV.
			if (PathUtils.getFileExtension(fileName).equals("xlsx")) {
				renderer = XLSFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
			} else {
				renderer = CSVFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
			}
			((IORenderer) renderer).openIn(stream);
			((IORenderer) renderer).readHeader();
			// The header must match the template definition, or the import stops before any row is
			// read.
			if (!((FieldReader) renderer).matchesDefinition()) {
				throw new Exception("Invalid input format");
			}
			while (((IORenderer) renderer).readLine()) {
				SupplyPart inPart = new SupplyPart();
				((FieldReader) renderer).getFieldValues(inPart, null);
				// Toner type and color come from text columns and are turned into their numeric
				// values through the TonerTypes and TonerColors lookups.
				inPart.tonerType = TonerTypes.get(((FieldReader) renderer).getFieldBySourceName("tonerTypeDesc").get()).getValue();
				inPart.tonerColor = TonerColors.get(((FieldReader) renderer).getFieldBySourceName("tonerColorDesc").get()).getValue();
				resList.add(inPart);
			}
			return resList;
		} finally {
			supplyUpdateLock.releaseWriteLock();
		}
	}


	/**
	 * The system config decides whether agents load on a thread pool or one after another.
	 * Services are loaded after that in both cases.
	 */
	public void loadAgents(boolean compact, boolean defrag) throws Exception {
		if (ConfigManager.getSystemConfig().isThreadedAgentLoad()) {
			loadAgentsThreaded(compact, defrag);
		} else {
			loadAgentsUnThreaded(compact, defrag);
		}
		loadAgentsServices();
	}

	/**
	 * Any failure to read agentServices.xml is swallowed, and agentsServices keeps the list it had
	 * before.
	 */
	public void loadAgentsServices() {
		try {
			agentsServices = AgentServiceList.loadServiceList(ConfigManager.getSystemConfig().getConfigPath() + "/agentServices.xml");
		} catch (Exception e) {
		}
	}

	/**
	 * Writes to the same agentServices.xml path that loadAgentsServices reads; failures go to
	 * ErrorHandler.
	 */
	public void saveAgentsServices() {
		try {
			agentsServices.saveServiceList(ConfigManager.getSystemConfig().getConfigPath() + "/agentServices.xml");
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}


	/**
	 * Loads every registered agent in the calling thread. It rebuilds the agent list from the
	 * store, applies licenses, resets AgentManager, then for each agent creates handlers, opens
	 * its database, optionally compacts or defragments it and runs setup scripts. One agent's
	 * failure marks only that agent dbFail.
	 */
	private void loadAgentsUnThreaded(boolean compact, boolean defrag) throws Exception {
		LogManager.logger.getLog().info("Loading Agents....");
		// The new empty list is assigned before loading, so other threads reading agents during
		// the load see a partial list.
		agents = new AgentList();
		StoreManager.getInstance().loadAgents(agents);
		LicenseManager.getInstance().applyLicense(agents);
		AgentManager.initInstance(true, false);
		int successCount = 0;
		int failCount = 0;
		for (Agent agent : agents) {
			try {
				IAgentHandlers holder = AgentManager.getInstance().addAgent(new AgentHandlers(agent.agentId));
				// Each agent gets its own catalog and data folder. Example: agentId "ab-12" gives
				// catalog "agent_ab_12" and folder agentDataPath/ab-12.
				DatabaseConfig databaseConfig = new DatabaseConfig("agent_" + agent.agentId.replace("-", "_"),
						ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId,
						ConfigManager.getSystemConfig().getAgentDdlPath(),
						ConfigManager.getSystemConfig().getLogFilesPath(),
						ConfigManager.getDatabaseConfig());
				// The config handler must be set up and loaded before setDatabaseConfig, and the
				// store handler is created only after that.
				holder.initConfigHandler(ConfigManager.getSystemConfig().getAgentDataPath());
				holder.getConfigHandler().init();
				holder.getConfigHandler().loadConfigNoSave();
				holder.setDatabaseConfig(databaseConfig);
				// The return value is discarded; the call is made for its effect on the holder
				// before the compaction check.
				holder.getStoreHandler();
				// After compaction, the store handler is cleared and fetched again so later calls
				// work on a freshly opened store.
				if (compact || holder.getStoreHandler().getStore().dbNeedsCompact()) {
					holder.getStoreHandler().getStore().compactDatabase();
					holder.clearStoreHandler();
					holder.getStoreHandler();
				}
				if (defrag) {
					holder.getStoreHandler().getStore().getDataStore().checkpointDb(true);
				}
				if (!injectRunned) {
					try {
						// When runScript returns true, the store handler is closed and rebuilt
						// from the same config before the next script runs.
						if (holder.getStoreHandler().getStore().runScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql")) {
							holder.getStoreHandler().close();
							holder.initStoreHandler(databaseConfig);
						}
					} catch (Exception e) {
						LogManager.logger.getLog().severe("Unable to run runOnce script on Database for Agent: " + agent.agentId);
					}
					try {
						if (holder.getStoreHandler().getStore().runScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentScript.sql")) {
							holder.getStoreHandler().close();
							holder.initStoreHandler(databaseConfig);
						}
					} catch (Exception e) {
						LogManager.logger.getLog().severe("Unable to Run injected scripts on Database for Agent: " + agent.agentId);
					}
				}
				holder.initLicenseHandler();
				holder.initHandlers(true, false, null);
				// The customer is cached on the Agent object, where the list, export and customer
				// methods read it.
				agent.customer = holder.getContactHandler().getCustomer();
				// Reset on success and set in the catch below; most other methods skip agents
				// whose dbFail is true.
				agent.dbFail = false;
				holder.getContactHandler().setAgent(agent);
				// Counted as loaded before the FixLevel check, so a fix-level failure is logged
				// but does not mark the agent as failed.
				successCount += 1;
				try {
					FixLevel.checkFixlevel(holder.getStoreHandler());
				} catch (Exception e) {
					LogManager.logger.getLog().severe("Unable to Run Fixlevel on Databasefor Agent: " + agent.agentId);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				agent.dbFail = true;
				failCount += 1;
				LogManager.logger.getLog().severe("Failed to load Agent data for Agent: " + agent.agentId);
			}
		}
		// agentOnce.sql is deleted after the first pass so it never runs again, while
		// agentScript.sql stays and runs again on the next process start.
		injectRunned = true;
		clearScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql");
		LogManager.logger.getLog().info(successCount + " Agents of " + agents.size() + " successfully loaded....");
		if (failCount > 0) {
			LogManager.logger.getLog().warning(failCount + " Agents failed to load....");
		}
	}

	/**
	 * Same steps as loadAgentsUnThreaded, but only the handler registration and database config
	 * happen in this thread. Per-agent loading runs in agentDataLoader tasks on a fixed pool whose
	 * size comes from the system config.
	 */
	private void loadAgentsThreaded(boolean compact, boolean defrag) throws Exception {
		LogManager.logger.getLog().info("Preparing loading of registered Agents....");
		agents = new AgentList();
		StoreManager.getInstance().loadAgents(agents);
		LicenseManager.getInstance().applyLicense(agents);
		AgentManager.initInstance(true, false);
		List<Future<Boolean>> threadList = new ArrayList<Future<Boolean>>();
		ExecutorService threadExecutor = Executors.newFixedThreadPool(ConfigManager.getSystemConfig().getThreadedAgentLoadThreads(), new CustomThreadFactoryBuilder("agentLoader").build());
		// One counter object is shared by this thread and all loader tasks.
		agentLoadStats stats = new agentLoadStats();
		LogManager.logger.getLog().info("Starting loading of: " + agents.size() + " registered Agents.");
		for (Agent agent : agents) {
			try {
				IAgentHandlers holder = AgentManager.getInstance().addAgent(new AgentHandlers(agent.agentId));
				DatabaseConfig databaseConfig = new DatabaseConfig("agent_" + agent.agentId.replace("-", "_"),
						ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId,
						ConfigManager.getSystemConfig().getAgentDdlPath(),
						ConfigManager.getSystemConfig().getLogFilesPath(),
						ConfigManager.getDatabaseConfig());
				threadList.add(threadExecutor.submit(new agentDataLoader(holder, databaseConfig, agent, stats, compact, defrag)));
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				agent.dbFail = true;
				stats.failCount += 1;
				LogManager.logger.getLog().severe("Failed to load Agent data for Agent: " + agent.agentId);
			}
		}
		// Waits for every task in submission order. call() catches its own exceptions, so a failed
		// agent shows up as dbFail rather than here.
		for (Future<Boolean> f : threadList) {
			f.get();
		}
		threadExecutor.shutdown();
		// After shutdown, waits a minute at a time, with no overall limit, until every task has
		// ended.
		while (!threadExecutor.awaitTermination(1, TimeUnit.MINUTES)) {
		}
		// Set only after all tasks finished, so every loader in this pass saw the same
		// injectRunned value.
		injectRunned = true;
		clearScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql");
		LogManager.logger.getLog().info(stats.successCount + " Agents of " + agents.size() + " successfully loaded....");
		if (stats.failCount > 0) {
			LogManager.logger.getLog().warning(stats.failCount + " Agents failed to load....");
		}
	}

	/**
	 * Success and failure counters shared between the loader thread and the agentDataLoader tasks.
	 */
	private class agentLoadStats {
		public int successCount = 0;
		public int failCount = 0;
	}

	/**
	 * Pool task that loads one agent's config, database and handlers, carrying everything the
	 * unthreaded loop body used.
	 */
	private class agentDataLoader implements Callable<Boolean> {
		IAgentHandlers holder = null;
		DatabaseConfig databaseConfig = null;
		Agent agent = null;
		agentLoadStats stats = null;
		boolean compact = false;
		boolean defrag = false;

		public agentDataLoader(IAgentHandlers holder, DatabaseConfig databaseConfig, Agent agent, agentLoadStats stats, boolean compact, boolean defrag) throws Exception {
			super();
			this.holder = holder;
			this.databaseConfig = databaseConfig;
			this.agent = agent;
			this.stats = stats;
			this.compact = compact;
			this.defrag = defrag;
		}

		@Override
		public Boolean call() throws Exception {
			try {
				// The pool thread is renamed after the agent, so log lines name the agent being
				// loaded.
				Thread.currentThread().setName("Agentload: " + agent.agentId);
				holder.initConfigHandler(ConfigManager.getSystemConfig().getAgentDataPath());
				holder.getConfigHandler().init();
				holder.getConfigHandler().loadConfigNoSave();
				holder.setDatabaseConfig(databaseConfig);
				holder.getStoreHandler();
				if (compact || holder.getStoreHandler().getStore().dbNeedsCompact()) {
					holder.getStoreHandler().getStore().compactDatabase();
					// This path rebuilds with cleanStoreHandlers, where the unthreaded path uses
					// clearStoreHandler.
					holder.cleanStoreHandlers();
					holder.getStoreHandler();
				}
				if (defrag) {
					holder.getStoreHandler().getStore().getDataStore().checkpointDb(true);
				}
				if (!injectRunned) {
					try {
						if (holder.getStoreHandler().getStore().runScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql")) {
							// After agentOnce.sql changed the database, it is shut down before the
							// handlers are rebuilt.
							holder.getStoreHandler().getStore().getDataStore().shutdownDb();
							holder.cleanStoreHandlers();
							holder.getStoreHandler();
						}
					} catch (Exception e) {
						LogManager.logger.getLog().severe("Unable to run runOnce script on Database for Agent: " + agent.agentId);
					}
					try {
						if (holder.getStoreHandler().getStore().runScript(ConfigManager.getDatabaseConfig().getStoreConfig().ddlPath + "/agentScript.sql")) {
							holder.cleanStoreHandlers();
							holder.getStoreHandler();
						}
					} catch (Exception e) {
						LogManager.logger.getLog().severe("Unable to Run injected scripts on Database for Agent: " + agent.agentId);
					}
				}
				holder.initLicenseHandler();
				// For fix levels below 13, part assignment is switched off while initHandlers
				// runs, then switched on again in every case. Example: at fix level 12,
				// assignParts is false during initHandlers and true after it.
				if (holder.getStoreHandler().getStore().getFixLevel() < 13) {
					holder.getStoreHandler().getStore().assignParts = false;
				}
				holder.initHandlers(true, false, null);
				holder.getStoreHandler().getStore().assignParts = true;
				agent.customer = holder.getContactHandler().getCustomer();
				agent.dbFail = false;
				holder.getContactHandler().setAgent(agent);
				stats.successCount += 1;
				try {
					FixLevel.checkFixlevel(holder.getStoreHandler());
				} catch (Exception e) {
					ErrorHandler.handleException(e);
					LogManager.logger.getLog().severe("Unable to Run Fixlevel on Database for Agent: " + agent.agentId);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				agent.dbFail = true;
				stats.failCount += 1;
				LogManager.logger.getLog().severe("Failed to load Agent data for Agent: " + agent.agentId);
			}
			// Always returns true; success or failure is recorded in stats and agent.dbFail.
			return true;
		}
	}



	/**
	 * Writes one row per agent visible to the login that passes the filters. Agent and customer
	 * fields are filled through the "../import/AgentList" template, plus the MAC address from the
	 * agent's network config.
	 */
	public void exportAgentList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType, UserLogin login)
			throws Exception {
		String defFile = "../import/AgentList";
		FieldRenderer outFile = NotificationManager.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(name);
		((IORenderer) outFile).openOut(stream);
		for (Agent agent : agents.getByUser(login).getFiltered(filters)) {
			// Fields are cleared for each row, so a value the current agent lacks is not carried
			// over from the previous one.
			outFile.clearFieldValues();
			outFile.fillFieldValues(agent, null);
			outFile.fillFieldValues(agent.customer, null);
			outFile.setFieldValueBySourceName("agentMac", agent.getAgentHandler().getConfigHandler().getNetworkConfig().getMacAddress());
			((IORenderer) outFile).renderLine();
		}
		((IORenderer) outFile).closeOut();
	}

	/**
	 * Updates five editable fields of agents already registered, matched by agentId against the
	 * full agent list. Rows for unknown ids are ignored, and the returned ScanResult stays at (0,
	 * 0, 0).
	 */
	public ScanResult importAgentList(InputStream stream, String fileName, UserLogin login)
			throws Exception {
		String defFile = "/import/AgentList.xml";
		ScanResult res = new ScanResult(0, 0, 0);
		FieldReader impFile = null;
		LogManager.logger.getLog().info(String.format("Agent List import of file: %s started by User: %s", fileName, login.userLogin));
		FieldRenderer renderer;
		if (PathUtils.getFileExtension(fileName).equals("xlsx")) {
			renderer = XLSFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		} else {
			renderer = CSVFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		}
		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();
		if (!((FieldReader) renderer).matchesDefinition()) {
			throw new Exception("Invalid input format");
		}
		while (((IORenderer) renderer).readLine()) {
			Agent agent = new Agent();
			((FieldReader) renderer).getFieldValues(agent, null);
			Agent ori = getAgent(agent.agentId);
			// Only comment, inactive flag, warnings recipient and the two contract flags are
			// copied, then the agent is re-stamped and persisted.
			if (ori != null) {
				ori.agentComment = agent.agentComment;
				ori.agentInactive = agent.agentInactive;
				ori.warningsRecipient = agent.warningsRecipient;
				ori.supplyContract = agent.supplyContract;
				ori.clickContract = agent.clickContract;
				ori.updateTimestamp();
				StoreManager.getInstance().persistAgent(ori);
			}
		}
		return res;
	}

	/**
	 * Deletes the script file if it exists, ignoring the result of delete.
	 */
	private void clearScript(String script) throws Exception {
		File file = new File(script);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Registers a new agent and returns 0 on success, 1 when the id is already registered, and 2
	 * when the license check refuses it.
	 */
	public int addAgent(String agentId, String userLogin) throws Exception {
		// check if already added
		if (agents.getByAgentId(agentId) != null) {
			return 1;
		}
		Agent agent = new Agent(agentId);
		// The license is checked before anything is stored or registered, so a refused agent
		// leaves no trace.
		LicenseManager.getInstance().applyLicense(agent);
		if (!agent.hasLicense) {
			return 2;
		}
		agent.agentAddedTimestamp = new Timestamp(new Date().getTime());
		// The handler holder is registered, the agent is persisted and added to the list before
		// its database is initialized, so a failure in the steps after this leaves the agent
		// registered.
		IAgentHandlers holder = AgentManager.getInstance().addAgent(new AgentHandlers(agent.agentId));
		StoreManager.getInstance().persistAgent(agent);
		agents.add(agent);
		DatabaseConfig databaseConfig = new DatabaseConfig("agent_" + agent.agentId.replace("-", "_"),
				ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId,
				ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath(),
				ConfigManager.getDatabaseConfig());
		holder.initConfigHandler(ConfigManager.getSystemConfig().getAgentDataPath());
		holder.getConfigHandler().init();
		holder.getConfigHandler().loadConfigNoSave();
		holder.getConfigHandler().setAgentId(agentId);
		// A new agent gets its store from the config directly, with no compaction or script runs
		// as in the load path.
		holder.initStoreHandler(databaseConfig);
		holder.initLicenseHandler();
		holder.initHandlers(false, false, null);
		LogManager.logger.getLog().info("Agent with agentId: " + agent.agentId + "/" + agent.id + " added by user: " + userLogin);
		NotificationManager.getInstance().chatAgentAdded(agent.agentId);
		return 0;
	}

	/**
	 * Builds a .sdp package for one agent: it copies the agent's database into a fresh database
	 * under path/agent_<id>, optionally copies config folders, zips the folder into
	 * path/agent_<id>.sdp and deletes the folder. It returns only the archive file name, not its
	 * full path.
	 */
	public String exportAgent(String agentId, String path, boolean exportConfig, boolean dropNewFields, Logger log) throws Exception {
		String archive = "agent_" + agentId + ".sdp";
		Agent agent = agents.getByAgentId(agentId);
		String agentPath = path + "/agent_" + agentId;
		if (log == null) {
			log = LogManager.logger.getLog();
		}
		if (agent == null) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().unknownAgentId);
		}
		log.info("Exporting Agentdata Package for agentId: " + agent.agentId + "/" + agent.id);
		PathUtils.createDirectory(agentPath);
		// The export database keeps the agent's catalog name but lives in the temporary export
		// folder.
		DatabaseConfig databaseConfig = new DatabaseConfig(agent.getAgentHandler().getConfigHandler().getDatabaseConfig().getStoreConfig().catalog,
				agentPath, ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath());
		AgentStore targetStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
		targetStore.openDatabase(log);
		StoreHandler.copyStore(agent.getAgentHandler().getStoreHandler().getStore(), targetStore, false, log);
		// agentBuild is parsed only when dropNewFields is set, and then must be numeric. Example:
		// build 1074 drops the two tonerMaxLevel columns and ticketAlertLocation; build 1076 drops
		// only the tonerMaxLevel columns; build 1077 drops nothing.
		if (dropNewFields && Integer.parseInt(agent.agentBuild) < 1077) {
			String sql = new String("ALTER TABLE toners DROP tonerMaxLevel;");
			targetStore.execStatement(sql);
			sql = new String("ALTER TABLE parts DROP tonerMaxLevel;");
			targetStore.execStatement(sql);
		}
		if (dropNewFields && Integer.parseInt(agent.agentBuild) < 1075) {
			String sql = new String("ALTER TABLE tickets DROP ticketAlertLocation;");
			targetStore.execStatement(sql);
		}
		// The copy is compacted and closed before zipping, so the files on disk are complete.
		targetStore.compactDatabase();
		targetStore.closeDatabase();
		// Copies each of the five config folders and the ticket templates only when it exists in
		// the agent's data path, while the notifications folder is always created.
		if (exportConfig) {
			log.info("Exporting Config to Agentdata Package for agentId: " + agent.agentId + "/" + agent.id);
			PathUtils.createDirectory(agentPath + "/notifications");
			String sourcePath = ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agentId;
			// Copy static config templates
			if (FileUtils.exists(sourcePath + "/alertfilters")) {
				FileUtils.copy(sourcePath + "/alertfilters", agentPath + "/alertfilters", true);
			}
			if (FileUtils.exists(sourcePath + "/config")) {
				FileUtils.copy(sourcePath + "/config", agentPath + "/config", true);
			}
			if (FileUtils.exists(sourcePath + "/alertsets")) {
				FileUtils.copy(sourcePath + "/alertsets", agentPath + "/alertsets", true);
			}
			if (FileUtils.exists(sourcePath + "/customtpls")) {
				FileUtils.copy(sourcePath + "/customtpls", agentPath + "/customtpls", true);
			}
			if (FileUtils.exists(sourcePath + "/devicedefs")) {
				FileUtils.copy(sourcePath + "/devicedefs", agentPath + "/devicedefs", true);
			}
			// Copy ticket templates
			if (FileUtils.exists(sourcePath + "/notifications" + "/tickets")) {
				FileUtils.copy(sourcePath + "/notifications" + "/tickets", agentPath + "/notifications" + "/tickets", true);
			}
		}
		log.info("Compressing Agentdata Package for agentId: " + agent.agentId + "/" + agent.id);
		// The temporary folder is removed right after zipping; the archive is the only output left
		// under path.
		ZipUtils.zipLogDir(path + "/" + archive, agentPath);
		PathUtils.delete(agentPath, true);
		return archive;
	}

	/**
	 * Removes an agent completely while holding its sync lock. The steps run in this order:
	 * license, in-memory list, AgentManager, store, KFS, ERS and SDS config entries (each saved at
	 * once), then the data folder.
	 */
	public void deleteAgent(String agentId, String userLogin) throws Exception {
		Agent agent = getAgent(agentId);
		if (agent == null) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().unknownAgentId);
		}
		agent.getSyncLock(LogManager.logger.getLog());
		try {
			// Customer text is captured before removal, because it is needed for the log line at
			// the end.
			String customer = agent.getCustomerNo() + " - " + agent.getCustomerCompany();
			LicenseManager.getInstance().removeLicense(agent);
			agents.remove(agent);
			AgentManager.getInstance().removeAgent(agent.agentId);
			StoreManager.getInstance().deleteAgent(agent);
			//remove kfs entries
			ConfigManager.getKFSConfig().removeKFSGroupIds(agentId);
			ConfigManager.getKFSConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
			//remove ers entries
			ConfigManager.getERSConfig().removeERSDeviceLinks(agentId);
			ConfigManager.getERSConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
			//remove sds entries
			ConfigManager.getSDSConfig().removeSDSCustomerId(agentId);
			ConfigManager.getSDSConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
			// remove agent folders
			try {
				PathUtils.delete(ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId, true);
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			}
			LogManager.logger.getLog().info("Agent with agentId: " + agent.agentId + "/" + agent.id + " Customer: " + customer + " deleted by user: " + userLogin);
			NotificationManager.getInstance().chatAgentDeleted(agent.agentId);
		} finally {
			// Releases only when this thread holds the lock, so an exception thrown before the
			// lock was taken does not trigger a release.
			if (agent.syncLock.isHeldByCurrentThread()) {
				agent.releaseSyncLock(LogManager.logger.getLog());
			}
		}
	}

	public Agent getAgent(String agentId) throws InterruptedException {
		return agents.getByAgentId(agentId);
	}

	/**
	 * Rebuilds the handlers of an already registered agent from its saved config, using loadConfig
	 * and the argument-less initStoreHandler. Unknown ids do nothing.
	 */
	public void reinitAgent(String agentId) throws Exception {
		IAgentHandlers holder = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		if (holder != null) {
			holder.initConfigHandler(ConfigManager.getSystemConfig().getAgentDataPath());
			holder.getConfigHandler().init();
			holder.getConfigHandler().loadConfig();
			holder.initStoreHandler();
			holder.initLicenseHandler();
			holder.initHandlers(true, false, null);
		}
	}

	/**
	 * Returns true when the agent is known, or when autoRegister is set and addAgent returns 0. A
	 * result of 1 (added meanwhile by another call) or 2 (no license) returns false, and only 2 is
	 * logged.
	 */
	public boolean validateAgent(String agentId, boolean autoRegister) throws InterruptedException {
		boolean result = agents.getByAgentId(agentId) != null;
		if (!result && autoRegister) {
			try {
				int res = addAgent(agentId, "auto register");
				if (res == 0) {
					result = true;
				} else if (res == 2) {
					LogManager.logger.getLogSync().warning("Agent: " + agentId + " Autoregistration failed because of insuffient Server License.");
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
		return result;
	}

	/**
	 * False both for unknown ids and for agents flagged inactive.
	 */
	public boolean isAgentActive(String agentId) throws InterruptedException {
		Agent agent = agents.getByAgentId(agentId);
		boolean result = false;
		if (agent != null && !agent.agentInactive) {
			result = true;
		}
		return result;
	}

	/**
	 * Auto-registration follows the registration config flag.
	 */
	public boolean validateAgent(String agentId) throws InterruptedException {
		return validateAgent(agentId, ConfigManager.getRegistrationConfig().isAllowAgentAutoRegistration());
	}

	/**
	 * Collects the devices of every agent visible to the login that is not dbFail. Each agent's
	 * list is marked read-only when that agent has bidi disabled, then added to one list, which is
	 * sorted only when sort keys are given.
	 */
	public DeviceList getDevices(boolean managed, boolean unManaged, Map<String, Object> filters, Map<String, String> sorts, UserLogin login) throws Exception {
		DeviceList resList = new DeviceList();
		AgentList agentsList = agents.getByUser(login);
		// Build global response
		for (Agent agent : agentsList.toArray(new Agent[agentsList.size()])) {
			if (!agent.dbFail) {
				DeviceList agentList = agent.getDevices(managed, unManaged, filters, null);
				agentList.setReadOnly(!agent.bidiEnabled);
				resList.addAll(agentList);
			}
		}
		// Sort list
		if (sorts != null && sorts.size() > 0) {
			resList.sortBy(sorts);
		}
		return resList;
	}

	/**
	 * Same as getDevices, but inactive agents are skipped as well.
	 */
	public DeviceList getActiveDevices(boolean managed, boolean unManaged, Map<String, Object> filters, Map<String, String> sorts, UserLogin login) throws Exception {
		DeviceList resList = new DeviceList();
		AgentList agentsList = agents.getByUser(login);
		// Build global response
		for (Agent agent : agentsList.toArray(new Agent[agentsList.size()])) {
			if (!agent.dbFail && !agent.agentInactive) {
				DeviceList agentList = agent.getDevices(managed, unManaged, filters, null);
				agentList.setReadOnly(!agent.bidiEnabled);
				resList.addAll(agentList);
			}
		}
		// Sort list
		if (sorts != null && sorts.size() > 0) {
			resList.sortBy(sorts);
		}
		return resList;
	}

	/**
	 * Stops at the first loaded, active agent whose device handler has extended counters enabled.
	 */
	public boolean hasExtendedCounters() throws Exception {
		for (Agent agent : agents.toArray(new Agent[agents.size()])) {
			if (!agent.dbFail && !agent.agentInactive) {
				if (AgentManager.getInstance().getDeviceHandler(agent.agentId).isExtendedCounterEnabled()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unzips the archive into a new temp directory under tempPath, then each loaded, active agent
	 * visible to the login reads its templates from there. The finally block deletes both the
	 * archive and the temp directory, also when loading fails.
	 */
	public void loadTemplates(UserLogin login, String tempPath, String archive) throws Exception {
		String exportDir = "";
		try {
			LogManager.logger.getLog().info("Start loading templates for agents ...");
			exportDir = Files.createTempDirectory(Paths.get(tempPath), "templateExport").toAbsolutePath().toString();
			ZipUtils.unzipArchive(archive, exportDir, true);
			AgentList agentsList = agents.getByUser(login);
			// Build response
			for (Agent agent : agentsList.toArray(new Agent[agentsList.size()])) {
				if (!agent.dbFail && !agent.agentInactive) {
					agent.getAgentHandler().getConfigHandler().loadExtractedTemplates(exportDir);
				}
			}
			LogManager.logger.getLog().info("Finished loading templates for agents ...");
		} finally {
			PathUtils.delete(archive, false);
			PathUtils.delete(exportDir, true);
		}
	}

	/**
	 * Collects toner order runs from one agent or from all agents visible to the login, with a SQL
	 * filter built here. Example: filter "x=1" with onlyContract gives "tonerOrders.orderRunId is
	 * not null and x=1 and devices.contractType > 0".
	 */
	public HistoryList<TonerOrderHistory> getOrders(UserLogin login, int year, int month, Date startDate, Date endDate,
													String filter, String agentId, boolean onlyContract) throws Exception {
		HistoryList<TonerOrderHistory> resList = new HistoryList<TonerOrderHistory>();
		String myFilter = "tonerOrders.orderRunId is not null";
		if (!StringUtils.isNullOrEmpty(filter)) {
			myFilter += " and " + filter;
		}
		if (onlyContract) {
			myFilter += " and devices.contractType > 0";
		}
		if (StringUtils.isNullOrEmpty(agentId)) {
			AgentList agentsList = agents.getByUser(login);
			// Build response
			for (Agent agent : agentsList.toArray(new Agent[agentsList.size()])) {
				// With onlyContract, agents without a supply contract are skipped entirely, on top
				// of the SQL clause.
				if (!agent.dbFail && (!onlyContract || agent.supplyContract)) {
					TonerStatistics st = new TonerStatistics(agent.getAgentHandler().getStoreHandler());
					resList.addAll(st.getOrderRuns(login, year, month, startDate, endDate, false, myFilter));
					// The store handler is cleared after each agent's query.
					agent.getAgentHandler().clearStoreHandler();
				}
			}
		} else {
			// A given agentId is looked up in the full agent list, and unknown or failed agents
			// give an empty result.
			Agent agent = agents.getByAgentId(agentId);
			if (agent != null && !agent.dbFail) {
				if (onlyContract && !agent.supplyContract) {
					return resList;
				}
				TonerStatistics st = new TonerStatistics(agent.getAgentHandler().getStoreHandler());
				resList.addAll(st.getOrderRuns(login, year, month, startDate, endDate, false, myFilter));
				agent.getAgentHandler().clearStoreHandler();
			}
		}
		return resList;
	}

	/**
	 * Exports the orders from getOrders, optionally narrowed in memory by filters, with a row
	 * color per order. Later checks override earlier ones, so the order of precedence is canceled
	 * (RED), package sent, pack order, manual, ERP-handled, then BLACK. Example: a manual order
	 * that was canceled is RED.
	 */
	public void exportOrders(UserLogin login, int year, int month, Date startDate, Date endDate, String filter,
							 String agentId, OutputStream stream, String name,
							 RenderType renderType, Map<String, Object> filters, boolean onlyContract) throws Exception {
		String csvTemplate = "TonerOrderHistory";
		HistoryList<TonerOrderHistory> history = getOrders(login, year, month, startDate, endDate, filter, agentId, onlyContract);
		// In-memory filtering runs only when the map is non-empty.
		if (filters.size() > 0) {
			history = history.getFiltered(filters);
		}
		FieldRenderer export = NotificationManager.loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer) export).openOut(stream);
		for (TonerOrderHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			export.setFieldValueBySourceName("tonerColorName", r.getTonerColorName());
			String color = "BLACK";
			if (r.erpHandled) {
				color = "ORANGE";
			}
			if (r.manualOrder) {
				color = "BLUE";
			}
			if (r.packOrder) {
				color = "GREEN";
			}
			if (r.packageSend) {
				color = "DARK BLUE";
			}
			if (r.orderCanceled) {
				color = "RED";
			}
			((IORenderer) export).renderLine(color);
		}
		((IORenderer) export).closeOut();
	}

	/**
	 * Exports the events from getEvents with a color per event type. Each check compares the same
	 * eventType against a different value, and types without a listed color stay BLACK.
	 */
	public void exportEvents(UserLogin login, int year, int month, Date startDate, Date endDate, String filter,
							 String agentId, OutputStream stream, String name,
							 RenderType renderType, Map<String, Object> filters, boolean onlyContract) throws Exception {
		String csvTemplate = "EventHistory";
		HistoryList<EventHistory> history = getEvents(login, year, month, startDate, endDate, filter, agentId, onlyContract);
		if (filters.size() > 0) {
			history = history.getFiltered(filters);
		}
		FieldRenderer export = NotificationManager.loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer) export).openOut(stream);
		for (EventHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			String color = "BLACK";
			if (r.eventType == FleetEventTypes.changeSuppressed.getValue()) {
				color = "ORANGE";
			}
			if (r.eventType == FleetEventTypes.orderSuppressed.getValue()) {
				color = "RED";
			}
			if (r.eventType == FleetEventTypes.deviceValidation.getValue()) {
				color = "BLUE";
			}
			if (r.eventType == FleetEventTypes.deviceNotAccessible.getValue()) {
				color = "MAGENTA";
			}
			if (r.eventType == FleetEventTypes.deviceAdded.getValue()) {
				color = "GREEN";
			}
			if (r.eventType == FleetEventTypes.deviceDeleted.getValue()) {
				color = "DARK GREEN";
			}
			if (r.eventType == FleetEventTypes.inconsistentLevelDown.getValue()) {
				color = "CYAN";
			}
			if (r.eventType == FleetEventTypes.inconsistentLevelUp.getValue()) {
				color = "CYAN";
			}
			((IORenderer) export).renderLine(color);
		}
		((IORenderer) export).closeOut();
	}

	/**
	 * Writes one row per device of the active agents, with customer, location and manager data and
	 * the latest read-out counter. It uses the CounterLevelList template instead when the device
	 * list has color level counters enabled. The caller's stream is closed at the end.
	 */
	public void exportCounters(UserLogin login, OutputStream stream, String name,
							   RenderType renderType, boolean managed, boolean unmanaged, Map<String, Object> filters, Map<String, String> sorts) throws Exception {
		DeviceList resList = null;
		String defFile = "CounterList";
		resList = getInstance().getActiveDevices(managed, unmanaged, filters, sorts, login);
		if (resList.isFetchColorLevelCountersEnabled()) {
			defFile = "CounterLevelList";
		}
		FieldRenderer outFile = NotificationManager.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(FileUtils.getFileNameWithoutExtension(name));
		((IORenderer) outFile).openOut(stream);
		for (NetworkDevice device : resList) {
			Contact contact = device.getContact();
			Contact manager = device.getManager();
			outFile.clearFieldValues();
			outFile.fillFieldValues(device, null);
			outFile.fillFieldValues(device.printDevice, null);
			outFile.setFieldValueBySourceName("", "manufacturerModel", device.manufacturer + " " + device.model);
			outFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
			outFile.fillFieldValues(device.getGroup(), null);
			outFile.fillFieldValues(AgentManager.getInstance().getContactHandler(device.agentId).getCustomer(), "customer");
			outFile.fillFieldValues(contact, "location");
			outFile.fillFieldValues(manager, "manager");
			outFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
			outFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
			outFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
			// Only the highest ReadOut counter is exported. When none exists, the counter columns
			// stay empty because the fields were cleared for this device.
			PrintCounter clickCount = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
			if (clickCount != null) {
				outFile.fillFieldValues(clickCount, "counter");
			}
			((IORenderer) outFile).renderLine();
		}
		((IORenderer) outFile).closeOut();
		stream.close();
	}

	/**
	 * Vertical form of exportCounters: each counter value not equal to -99999 becomes its own row,
	 * repeating the device columns. Example: totalMono 1200, totalColor -99999 and duplex 300 give
	 * two rows, "Counter: Black" 1200 and "Counter: Duplex" 300, and a device with no ReadOut
	 * counter gives no row.
	 */
	public void exportCountersVertical(UserLogin login, OutputStream stream, String name,
									   RenderType renderType, boolean managed, boolean unmanaged, Map<String, Object> filters, Map<String, String> sorts) throws Exception {
		DeviceList resList = null;
		String defFile = "VerticalCounterList";
		resList = getInstance().getActiveDevices(managed, unmanaged, filters, sorts, login);
		FieldRenderer outFile = NotificationManager.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(FileUtils.getFileNameWithoutExtension(name));
		((IORenderer) outFile).openOut(stream);
		for (NetworkDevice device : resList) {
			Contact contact = device.getContact();
			Contact manager = device.getManager();
			outFile.clearFieldValues();
			outFile.fillFieldValues(device, null);
			outFile.fillFieldValues(device.printDevice, null);
			outFile.setFieldValueBySourceName("", "manufacturerModel", device.manufacturer + " " + device.model);
			outFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());
			outFile.fillFieldValues(device.getGroup(), null);
			outFile.fillFieldValues(AgentManager.getInstance().getContactHandler(device.agentId).getCustomer(), "customer");
			outFile.fillFieldValues(contact, "location");
			outFile.fillFieldValues(manager, "manager");
			outFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
			outFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
			outFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
			PrintCounter clickCount = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
			if (clickCount != null) {
				// Device fields stay set across this device's rows; only the counter name and
				// value are overwritten before each renderLine.
				outFile.setFieldValueBySourceName("counter", "counterCheckDate", clickCount.counterCheckDate);
				if (clickCount.totalMono != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Black");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalMono);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.totalColor != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Color");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalColor);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.totalColorLevel0 != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Color Level0");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalColorLevel0);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.totalColorLevel1 != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Color Level1");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalColorLevel1);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.totalColorLevel2 != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Color Level2");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalColorLevel2);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.totalColorLevel3 != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Color Level3");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.totalColorLevel3);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.scannerTotal != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Scan");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.scannerTotal);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.scannerOther != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Scan Other");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.scannerOther);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.scannerCopier != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Scan Copy");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.scannerCopier);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.scannerFax != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Scan Fax");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.scannerFax);
					((IORenderer) outFile).renderLine();
				}
				if (clickCount.duplex != -99999) {
					outFile.setFieldValueBySourceName("counter", "counterName", "Counter: Duplex");
					outFile.setFieldValueBySourceName("counter", "counterValue", clickCount.duplex);
					((IORenderer) outFile).renderLine();
				}
			}
		}
		((IORenderer) outFile).closeOut();
		stream.close();
	}

	/**
	 * Collects tickets from one agent or from all visible agents. With onlyContract, a contract
	 * clause is added to the filter, and in the all-agents branch agents without a supply contract
	 * are skipped. The single-agent branch relies on the SQL clause alone.
	 */
	public HistoryList<TicketHistory> getTickets(UserLogin login, int year, int month, Date startDate, Date endDate,
												 String filter, String agentId, boolean onlyContract) throws Exception {
		HistoryList<TicketHistory> resList = new HistoryList<TicketHistory>();
		if (onlyContract) {
			if (StringUtils.isNullOrEmpty(filter)) {
				filter = "devices.contractType > 0";
			} else {
				filter += " and devices.contractType > 0";
			}
		}
		if (StringUtils.isNullOrEmpty(agentId)) {
			for (Agent agent : agents.getByUser(login)) {
				if (!agent.dbFail && (!onlyContract || agent.supplyContract)) {
					DeviceStatistics st = new DeviceStatistics(agent.getAgentHandler().getStoreHandler());
					resList.addAll(st.getTickets(login, null, year, month, startDate, endDate, false, filter));
					agent.getAgentHandler().clearStoreHandler();
				}
			}
		} else {
			Agent agent = agents.getByAgentId(agentId);
			if (agent != null && !agent.dbFail) {
				DeviceStatistics st = new DeviceStatistics(agent.getAgentHandler().getStoreHandler());
				resList.addAll(st.getTickets(login, null, year, month, startDate, endDate, false, filter));
				agent.getAgentHandler().clearStoreHandler();
			}
		}
		return resList;
	}

	/**
	 * Same collection as getTickets, but for events. The contract clause is joined by appending "
	 * and" to a non-empty filter. Example: "x=1" becomes "x=1 and devices.contractType > 0".
	 */
	public HistoryList<EventHistory> getEvents(UserLogin login, int year, int month, Date startDate, Date endDate,
											   String filter, String agentId, boolean onlyContract) throws Exception {
		HistoryList<EventHistory> resList = new HistoryList<EventHistory>();
		if (onlyContract) {
			if (!StringUtils.isNullOrEmpty(filter)) {
				filter += " and";
			}
			filter += " devices.contractType > 0";
		}
		if (StringUtils.isNullOrEmpty(agentId)) {
			for (Agent agent : agents.getByUser(login)) {
				if (!agent.dbFail && (!onlyContract || agent.supplyContract)) {
					DeviceStatistics st = new DeviceStatistics(agent.getAgentHandler().getStoreHandler());
					resList.addAll(st.getEvents(login, null, year, month, startDate, endDate, false, filter));
					agent.getAgentHandler().clearStoreHandler();
				}
			}
		} else {
			Agent agent = agents.getByAgentId(agentId);
			if (agent != null && !agent.dbFail) {
				DeviceStatistics st = new DeviceStatistics(agent.getAgentHandler().getStoreHandler());
				resList.addAll(st.getEvents(login, null, year, month, startDate, endDate, false, filter));
				agent.getAgentHandler().clearStoreHandler();
			}
		}
		return resList;
	}

	/**
	 * Rebuilds filterMap from the device filter maps of all agents that have handlers and no
	 * dbFail. Each manufacturer gets its models without duplicates, the "" key gets every model
	 * seen, and each list is sorted ignoring case.
	 */
	public void buildFilterMap() throws Exception {
		try {
			filterMapLock.getWriteLock();
			HashMap<String, ArrayList<String>> table = new HashMap<String, ArrayList<String>>();
			table.put("", new ArrayList<String>());
			ArrayList<String> amodels = new ArrayList<String>();
			for (Agent agent : getInstance().getAgents()) {
				if (agent.dbFail || agent.getAgentHandler() == null || agent.getAgentHandler().getDeviceHandler() == null) {
					continue;
				}
				Map<String, ArrayList<String>> aFilter = agent.getAgentHandler().getDeviceHandler().getFilterMap();
				for (Map.Entry<String, ArrayList<String>> entry : aFilter.entrySet()) {
					ArrayList<String> models = entry.getValue();
					ArrayList<String> tmodels = new ArrayList<String>();
					// The first time a manufacturer is seen, that agent's own list object is
					// stored in the table. Later agents with the same manufacturer add their
					// missing models to it, and the sort below reorders it in place.
					if (table.containsKey(entry.getKey())) {
						tmodels = table.get(entry.getKey());
					} else {
						table.put(entry.getKey(), models);
					}
					for (String str : models) {
						if (!tmodels.contains(str)) {
							tmodels.add(str);
						}
						if (!amodels.contains(str)) {
							amodels.add(str);
						}
					}
				}
			}
			// The combined model list is added to the "" entry only after all agents were read, so
			// it holds each model once.
			table.get("").addAll(amodels);
			for (ArrayList<String> entry : table.values()) {
				Collections.sort(entry, new Comparator<String>() {

					@Override
					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
			// Copied into a TreeMap, so the manufacturer keys come back in natural string order,
			// with "" first.
			filterMap = new TreeMap<String, ArrayList<String>>(table);
		} finally {
			filterMapLock.releaseWriteLock();
		}
	}

	/**
	 * Builds the map on first use, then lists the manufacturers under the read lock, after a
	 * leading entry with an empty value and the localized all-manufacturers label. The map's own
	 * "" key is listed as well, since it is one of the keys.
	 */
	public ArrayList<StringValue> getManufacturers() throws Exception {
		try {
			if (filterMap == null) {
				buildFilterMap();
			}
			filterMapLock.getReadLock();
			ArrayList<StringValue> res = new ArrayList<StringValue>();
			res.add(new StringValue("", components.core.locale.ThreadLocalizer.getRestLocalizer().allManufacturers));
			for (String str : filterMap.keySet()) {
				res.add(new StringValue(str));
			}
			return res;
		} finally {
			filterMapLock.releaseReadLock();
		}
	}

	/**
	 * A null manufacturer is treated as "", which returns the combined list of all models. Keys
	 * are matched exactly as the agents supplied them.
	 */
	public ArrayList<StringValue> getModels(String manufacturer) throws Exception {
		try {
			if (filterMap == null) {
				buildFilterMap();
			}
			filterMapLock.getReadLock();
			if (manufacturer == null) {
				manufacturer = "";
			}
			ArrayList<StringValue> res = new ArrayList<StringValue>();
			res.add(new StringValue("", components.core.locale.ThreadLocalizer.getRestLocalizer().allModels));
			for (String str : filterMap.get(manufacturer)) {
				res.add(new StringValue(str));
			}
			return res;
		} finally {
			filterMapLock.releaseReadLock();
		}
	}


	/**
	 * Lists each loaded agent visible to the login as its customer number and company, or as its
	 * bare agentId when both are empty. The list is sorted by display text, with case mattering,
	 * and the all-customers entry is inserted at index 0 after sorting so it stays first.
	 */
	public ArrayList<StringValue> getCustomers(UserLogin login) throws InterruptedException {
		ArrayList<StringValue> res = new ArrayList<StringValue>();
		for (Agent agent : agents.getByUser(login)) {
			if (!agent.dbFail) {
				if (StringUtils.isNullOrEmpty(agent.getCustomerNo()) && StringUtils.isNullOrEmpty(agent.getCustomerCompany())) {
					res.add(new StringValue(agent.agentId, agent.agentId));
				} else {
					res.add(new StringValue(agent.agentId, agent.getCustomerNo() + " - " + agent.getCustomerCompany()));
				}
			}
		}
		Collections.sort(res, new Comparator<StringValue>() {

			@Override
			public int compare(StringValue o1, StringValue o2) {
				return o1.displayValue.compareTo(o2.displayValue);
			}
		});
		res.add(0, new StringValue("", ThreadLocalizer.getRestLocalizer().allCustomers));
		return res;
	}

	/**
	 * Counts every agent not flagged inactive, including agents whose database failed to load.
	 * Example: managed 10 and unmanaged 4 give devicesTotal 14. Dealer number and name are filled
	 * only when full is set.
	 */
	public ServerAccounting getAccountingData(boolean full) {
		ServerAccounting accounting = new ServerAccounting();
		if (full) {
			accounting.dealerNo = ContactManager.getInstance().getClient().contactNo;
			accounting.dealerName = ContactManager.getInstance().getClient().company;
		}
		for (Agent agent : agents) {
			if (!agent.agentInactive) {
				accounting.devicesManaged += agent.managedDevices;
				accounting.devicesUnmanaged += agent.unmanagedDevices;
				accounting.agents += 1;
			}
		}
		accounting.devicesTotal = accounting.devicesManaged + accounting.devicesUnmanaged;
		return accounting;
	}

	public synchronized AgentServiceList getAgentsServices() {
		return agentsServices;
	}

	/**
	 * For each server-wide full service, every agent gets a matching entry: a new one copying the
	 * service's enabled flag and dates, or an existing one whose enabled flag alone is
	 * overwritten.
	 */
	public synchronized void resolveAgentsServices() {
		//add needed services
		AgentServiceList fullSubList = agentsServices.getServerFullServices();
		if (fullSubList.size() > 0) {
			for (AgentService fullSub : fullSubList) {
				//get all agents 
				for (Agent agent : ServerManager.getInstance().getAgents()) {
					AgentService service = agentsServices.getAgentService(agent.agentId, fullSub.getServiceType());
					if (service == null) {
						agentsServices.add(new AgentService(agent.agentId, fullSub.getServiceType(), fullSub.isServiceEnabled(), fullSub.getSubscriptionDate(), fullSub.getUnsubscriptionDate(), fullSub.getSubscriptionFreeUntil()));
					} else {
						service.setServiceEnabled(fullSub.isServiceEnabled());
					}
				}
			}
		}
	}

	/**
	 * Always returns entries for service types 1, 2 and 5 in that order. Missing entries are
	 * created disabled only in the result, not in agentsServices.
	 */
	public synchronized AgentServiceList getAgentServices(String agentId) {
		AgentServiceList res = new AgentServiceList();
		AgentService service = agentsServices.getAgentService(agentId, 1);
		if (service == null) {
			res.add(new AgentService(agentId, 1, false, null, null, null));
		} else {
			res.add(service);
		}
		service = agentsServices.getAgentService(agentId, 2);
		if (service == null) {
			// For type 2, the SDS connector key is set on a new entry, and a stored entry also has
			// its key and URL refreshed from the SDS config.
			service = new AgentService(agentId, 2, false, null, null, null, ConfigManager.getSDSConfig().getSDSConnectorKey(agentId));
			res.add(service);
		} else {
			res.add(service);
			service.setConnectorId(ConfigManager.getSDSConfig().getSDSConnectorKey(agentId));
			service.setConnectorUrl(ConfigManager.getSDSConfig().getSDSConnectorUrl(agentId, service.getConnectorId()));
		}
		//get connector state from agent
		try {
			// Only the type 2 service's connector state is queried. A failure is logged to the
			// extension log, and the entry is still returned.
			ExtensionManager.getInstance().setConnectorState(service);
		} catch (Exception e) {
			LogManager.logger.getLogExtension().warning("Unable to get connector state for Agent: " + service.getAgentId());
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
		}
		service = agentsServices.getAgentService(agentId, 5);
		if (service == null) {
			res.add(new AgentService(agentId, 5, false, null, null, null));
		} else {
			res.add(service);
		}
		return res;
	}

	/**
	 * The server's own services are stored under the server id in place of an agent id. A missing
	 * one is returned as a disabled placeholder that is not stored.
	 */
	public synchronized AgentServiceList getServerServices(int serviceType) {
		AgentServiceList res = new AgentServiceList();
		AgentService service = agentsServices.getAgentService(ConfigManager.getServerConfig().getServerId(), serviceType);
		if (service == null) {
			res.add(new AgentService(ConfigManager.getServerConfig().getServerId(), serviceType, false, null, null, null));
		} else {
			res.add(service);
		}
		return res;
	}

	/**
	 * Returns the server's type 4 and type 6 services in that order, using the same placeholder
	 * rule as the single-type overload.
	 */
	public synchronized AgentServiceList getServerServices() {
		AgentServiceList res = new AgentServiceList();
		AgentService service = agentsServices.getAgentService(ConfigManager.getServerConfig().getServerId(), 4);
		if (service == null) {
			res.add(new AgentService(ConfigManager.getServerConfig().getServerId(), 4, false, null, null, null));
		} else {
			res.add(service);
		}
		service = agentsServices.getAgentService(ConfigManager.getServerConfig().getServerId(), 6);
		if (service == null) {
			res.add(new AgentService(ConfigManager.getServerConfig().getServerId(), 6, false, null, null, null));
		} else {
			res.add(service);
		}
		return res;
	}

	public synchronized AgentServiceList getAgentsServices(int serviceType) {
		return agentsServices.getByService(serviceType);
	}

	/**
	 * Replaces the whole list in memory; it reaches agentServices.xml only through
	 * saveAgentsServices.
	 */
	public synchronized void setAgentsServices(AgentServiceList agentsServices) {
		this.agentsServices = agentsServices;
	}

	public boolean isServiceEnabled(String agentId, int serviceType) {
		return agentsServices.isServiceEnabled(agentId, serviceType);
	}

	public boolean isServiceNeeded(int serviceType) {
		return agentsServices.isServiceNeeded(serviceType);
	}

	/**
	 * Reports true when the agent needs service type 3 or type 1.
	 */
	public boolean isAmqServiceNeeded(String agentId) {
		return agentsServices.isServiceNeeded(agentId, 3) || agentsServices.isServiceNeeded(agentId, 1);
	}

	/**
	 * Same as getManufacturers but built from the global supply parts, so the keys are upper-case
	 * manufacturer names.
	 */
	public ArrayList<StringValue> getSupplyManufacturers() throws Exception {
		try {
			if (supplyFilterMap == null) {
				buildSupplyFilterMap();
			}
			supplyFilterMapLock.getReadLock();
			ArrayList<StringValue> res = new ArrayList<StringValue>();
			res.add(new StringValue("", components.core.locale.ThreadLocalizer.getRestLocalizer().allManufacturers));
			for (String str : supplyFilterMap.keySet()) {
				res.add(new StringValue(str));
			}
			return res;
		} finally {
			supplyFilterMapLock.releaseReadLock();
		}
	}

	/**
	 * The keys are upper-cased, so a manufacturer must be passed in upper case to match; null is
	 * treated as "", which returns every model.
	 */
	public ArrayList<StringValue> getSupplyModels(String manufacturer) throws Exception {
		try {
			if (supplyFilterMap == null) {
				buildSupplyFilterMap();
			}
			supplyFilterMapLock.getReadLock();
			if (manufacturer == null) {
				manufacturer = "";
			}
			ArrayList<StringValue> res = new ArrayList<StringValue>();
			res.add(new StringValue("", components.core.locale.ThreadLocalizer.getRestLocalizer().allModels));
			for (String str : supplyFilterMap.get(manufacturer)) {
				res.add(new StringValue(str));
			}
			return res;
		} finally {
			supplyFilterMapLock.releaseReadLock();
		}
	}

	/**
	 * Rebuilds supplyFilterMap from the global parts. Each distinct upper-cased manufacturer gets
	 * its sorted, upper-cased, de-duplicated models, and the "" key gets all these lists appended
	 * one after another.
	 */
	public void buildSupplyFilterMap() throws Exception {
		try {
			supplyFilterMapLock.getWriteLock();
			HashMap<String, ArrayList<String>> table = new HashMap<String, ArrayList<String>>();
			table.put("", new ArrayList<String>());
			// Iterates over an array snapshot of the global list; a part with an empty
			// manufacturer is left out.
			for (SupplyPart n : getGlobalParts().toArray(new SupplyPart[getGlobalParts().size()])) {
				if (!StringUtils.isNullOrEmpty(n.manufacturer)) {
					String manuKey = n.manufacturer.toUpperCase();
					// Manufacturers differing only in case share one key, and the models are
					// fetched for the first spelling met.
					if (!table.containsKey(manuKey)) {
						SupplyPartList l = getGlobalParts().getByManufacturer(n.manufacturer);
						ArrayList<String> models = new ArrayList<String>();
						for (SupplyPart d : l) {
							if (!models.contains(d.model.toUpperCase())) {
								models.add(d.model.toUpperCase());
							}
						}
						Collections.sort(models, new Comparator<String>() {

							@Override
							public int compare(String o1, String o2) {
								return o1.compareToIgnoreCase(o2);
							}
						});
						table.put(manuKey, models);
						// The "" list is filled by appending each manufacturer's list, so a model
						// shared by two manufacturers appears twice; it is sorted once after the
						// loop.
						table.get("").addAll(models);
					}
				}
			}
			Collections.sort(table.get(""), new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
			supplyFilterMap = new TreeMap<String, ArrayList<String>>(table);
		} finally {
			supplyFilterMapLock.releaseWriteLock();
		}
	}


	/**
	 * Writes one row per recipient of each loaded agent visible to the login and passing the
	 * filters. Groups are joined with ";" and the leading separator is removed. Example: groups A
	 * and B give ";A;B", then "A;B". The delete column is set to false for each row.
	 */
	public void exportRecipientsList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType, UserLogin login) throws Exception {
		String defFile = "../import/RecipientList";
		FieldRenderer outFile = NotificationManager.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(name);
		((IORenderer) outFile).openOut(stream);
		for (Agent agent : agents.getByUser(login).getFiltered(filters)) {
			if (agent.dbFail) {
				continue;
			}
			for (Recipient recipient : agent.getAgentHandler().getContactHandler().getRecipients()) {
				outFile.clearFieldValues();
				outFile.setFieldValueBySourceName("agentId", agent.agentId);
				outFile.setFieldValueBySourceName("contactTypeText", ContactTypes.get(recipient.contactType).getName());
				outFile.fillFieldValues(agent.customer, null);
				outFile.fillFieldValues(recipient, null);
				List<RecipientGroup> groups = agent.getAgentHandler().getContactHandler().getRecipientGroups().getByRecipeintId(recipient.contactId);
				String groupString = "";
				for (RecipientGroup group : groups) {
					groupString += ";" + group.groupName;
				}
				if (groupString.startsWith(";")) {
					groupString = groupString.substring(1);
				}
				outFile.setFieldValueBySourceName("groupNames", groupString);
				outFile.setFieldValueBySourceName("delete", false);
				((IORenderer) outFile).renderLine();
			}
		}
		((IORenderer) outFile).closeOut();
	}

	/**
	 * Writes one row per recipient group of each loaded agent visible to the login and passing the
	 * filters, with the delete column set to false, in the layout importRecipientGroupList reads.
	 */
	public void exportRecipientGroupList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType, UserLogin login) throws Exception {
		String defFile = "../import/RecipientGroupList";
		FieldRenderer outFile = NotificationManager.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(name);
		((IORenderer) outFile).openOut(stream);
		for (Agent agent : agents.getByUser(login).getFiltered(filters)) {
			if (agent.dbFail) {
				continue;
			}
			for (RecipientGroup group : agent.getAgentHandler().getContactHandler().getRecipientGroups()) {
				outFile.clearFieldValues();
				outFile.setFieldValueBySourceName("agentId", agent.agentId);
				outFile.fillFieldValues(agent.customer, null);
				outFile.fillFieldValues(group, null);
				outFile.setFieldValueBySourceName("delete", false);
				((IORenderer) outFile).renderLine();
			}
		}
		((IORenderer) outFile).closeOut();
	}


	/**
	 * Reads recipient rows and hands each one, with its group names and delete flag, to the
	 * contact handler of the named agent. Rows without an agentId, or naming an agent not visible
	 * to the login or with dbFail set, are ignored. The returned ScanResult stays at (0, 0, 0).
	 */
	public ScanResult importRecipientsList(InputStream stream, String fileName, UserLogin login)
			throws Exception {
		String defFile = "/import/RecipientList.xml";
		ScanResult res = new ScanResult(0, 0, 0);
		FieldReader impFile = null;
		LogManager.logger.getLog().info(String.format("Recipient List import of file: %s started by User: %s", fileName, login.userLogin));
		FieldRenderer renderer;
		if (PathUtils.getFileExtension(fileName).equals("xlsx")) {
			renderer = XLSFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		} else {
			renderer = CSVFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		}
		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();
		if (!((FieldReader) renderer).matchesDefinition()) {
			throw new Exception("Invalid input format");
		}
		while (((IORenderer) renderer).readLine()) {
			String agentId = ((FieldReader) renderer).getFieldBySourceName("agentId").get();
			String groups = ((FieldReader) renderer).getFieldBySourceName("groupNames").get();
			Boolean delete = ((FieldReader) renderer).getFieldBySourceName("delete").getBool();
			Recipient recipient = new Recipient();
			((FieldReader) renderer).getFieldValues(recipient, null);
			// The contact type is read from its text column through ContactTypes.valueOf instead
			// of the numeric field.
			recipient.contactType = ContactTypes.valueOf(((FieldReader) renderer).getFieldBySourceName("contactTypeText").get()).getValue();
			if (!StringUtils.isNullOrEmpty(agentId)) {
				Agent agent = agents.getByUser(login).getByAgentId(agentId);
				if (agent != null && !agent.dbFail) {
					agent.getAgentHandler().getContactHandler().importRecipient(recipient, groups, delete);
				}
			}
		}
		return res;
	}

	/**
	 * Group version of importRecipientsList: each row with a visible, loaded agent goes to
	 * importRecipientGroup along with its delete flag.
	 */
	public ScanResult importRecipientGroupList(InputStream stream, String fileName, UserLogin login)
			throws Exception {
		String defFile = "/import/RecipientGroupList.xml";
		ScanResult res = new ScanResult(0, 0, 0);
		FieldReader impFile = null;
		LogManager.logger.getLog().info(String.format("Recipient Group  List import of file: %s started by User: %s", fileName, login.userLogin));
		FieldRenderer renderer;
		if (PathUtils.getFileExtension(fileName).equals("xlsx")) {
			renderer = XLSFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		} else {
			renderer = CSVFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		}
		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();
		if (!((FieldReader) renderer).matchesDefinition()) {
			throw new Exception("Invalid input format");
		}
		while (((IORenderer) renderer).readLine()) {
			String agentId = ((FieldReader) renderer).getFieldBySourceName("agentId").get();
			Boolean delete = ((FieldReader) renderer).getFieldBySourceName("delete").getBool();
			RecipientGroup group = new RecipientGroup();
			((FieldReader) renderer).getFieldValues(group, null);
			if (!StringUtils.isNullOrEmpty(agentId)) {
				Agent agent = agents.getByUser(login).getByAgentId(agentId);
				if (agent != null && !agent.dbFail) {
					agent.getAgentHandler().getContactHandler().importRecipientGroup(group, delete);
				}
			}
		}
		return res;
	}

	/**
	 * Updates or deletes existing devices of the agents visible to the login from a device list;
	 * rows for devices that are not found are passed over, and none are created. The result reuses
	 * missingPrintDevices for the number deleted and otherDevices for the number skipped.
	 */
	public ScanResult importDeviceList(InputStream stream, String fileName, UserLogin login)
			throws Exception {
		String defFile = "/import/DeviceList.xml";
		FieldReader impFile = null;
		int deleted = 0;
		int skipped = 0;
		LogManager.logger.getLog().info(String.format("DeviceList import of file: %s started by User: %s", fileName, login.userLogin));
		FieldRenderer renderer;
		if (PathUtils.getFileExtension(fileName).equals("xlsx")) {
			renderer = XLSFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		} else {
			renderer = CSVFile.loadDefinition(ConfigManager.getSystemConfig().getTemplatePath() + defFile);
		}
		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();
		if (((FieldReader) renderer).matchesDefinition()) {
			while (((IORenderer) renderer).readLine()) {
				String agentId = ((FieldReader) renderer).getFieldBySourceName("agentId").get();
				// Rows without an agentId, or with one not visible to the login, are counted as
				// skipped and logged with their line number.
				if (StringUtils.isNullOrEmpty(agentId)) {
					skipped += 1;
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing agentId", ((IORenderer) renderer).getLine()));
					continue;
				}
				Agent agent = agents.getByUser(login).getByAgentId(agentId);
				if (agent == null) {
					skipped += 1;
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of invalid agentId", ((IORenderer) renderer).getLine()));
					continue;
				}
				IDeviceHandler dHandler = agent.getAgentHandler().getDeviceHandler();
				NetworkDevice device = new NetworkDevice(agentId);
				device.printDevice = new PrintDevice(device);
				((FieldReader) renderer).getFieldValues(device, null);
				((FieldReader) renderer).getFieldValues(device.printDevice, null);
				((FieldReader) renderer).getFieldValues(device.printDevice.contract, null);
				String contractTypeName = "";
				// A row with neither an IP address nor a host name is passed over without being
				// counted.
				if (StringUtils.isNullOrEmpty(device.ipAddress) && StringUtils.isNullOrEmpty(device.hostName)) {
					continue;
				}
				boolean exists = false;
				NetworkDevice oldDevice = null;
				// Only the first non-empty identifier is tried, in the order MAC, serial, host
				// name, IP, checking managed devices before unmanaged ones. Example: a row whose
				// MAC matches nothing is not looked up again by its matching serial number.
				if (!StringUtils.isNullOrEmpty(device.macAddress)) {
					oldDevice = dHandler.getManagedDevices().getByMac(device.macAddress);
					if (oldDevice == null) {
						oldDevice = dHandler.getUnmanagedDevices().getByMac(device.macAddress);
					}
					if (oldDevice != null) {
						exists = true;
					}
				} else if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
					oldDevice = dHandler.getManagedDevices().getBySerialNo(device.printDevice.serialNo);
					if (oldDevice == null) {
						oldDevice = dHandler.getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
					}
					if (oldDevice != null) {
						exists = true;
					}
				} else if (!StringUtils.isNullOrEmpty(device.hostName)) {
					oldDevice = dHandler.getManagedDevices().getByHostname(device.hostName);
					if (oldDevice == null) {
						oldDevice = dHandler.getUnmanagedDevices().getByHostname(device.hostName);
					}
					if (oldDevice != null) {
						exists = true;
					}
				} else if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
					oldDevice = dHandler.getManagedDevices().getByIp(device.ipAddress);
					if (oldDevice == null) {
						oldDevice = dHandler.getUnmanagedDevices().getByIp(device.ipAddress);
					}
					if (oldDevice != null) {
						exists = true;
					}
				} else {
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing mac, hostname and ip address", ((IORenderer) renderer).getLine()));
				}
				contractTypeName = ((FieldReader) renderer).getFieldBySourceName("contractTypeName").get();
				if (exists) {
					boolean save = false;
					boolean doSet = false;
					// A true delete column deletes the matched device, counts it, and ignores the
					// rest of the row.
					if (((FieldReader) renderer).getFieldBySourceName("delete").getBool()) {
						dHandler.deleteDevice(oldDevice, "importDeviceList");
						deleted += 1;
						continue;
					}
					// A change in the managed flag also moves the device between the handler's
					// managed and unmanaged lists.
					if ((oldDevice.managed != device.managed)) {
						oldDevice.managed = device.managed;
						save = true;
						if (device.managed) {
							dHandler.getUnmanagedDevices().remove(oldDevice);
							dHandler.getManagedDevices().add(oldDevice);
						} else {
							dHandler.getManagedDevices().remove(oldDevice);
							dHandler.getUnmanagedDevices().add(oldDevice);
						}
					}
					if ((oldDevice.inactive != device.inactive)) {
						oldDevice.inactive = device.inactive;
						save = true;
					}
					// For these text fields an empty cell keeps the old value, "-" clears it to
					// "", and any other value replaces it. Example: building "-" becomes "" while
					// an empty building cell leaves it as it was.
					if (!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)) {
						oldDevice.printDevice.inventoryNo = device.printDevice.inventoryNo.equals("-") ? "" : device.printDevice.inventoryNo;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.printDevice.serviceId)) {
						oldDevice.printDevice.serviceId = device.printDevice.serviceId.equals("-") ? "" : device.printDevice.serviceId;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.printDevice.costCentre)) {
						oldDevice.printDevice.costCentre = device.printDevice.costCentre.equals("-") ? "" : device.printDevice.costCentre;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
						oldDevice.printDevice.serialNo = device.printDevice.serialNo.equals("-") ? "" : device.printDevice.serialNo;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.macAddress)) {
						oldDevice.macAddress = device.macAddress.equals("-") ? "" : device.macAddress;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.location)) {
						oldDevice.location = device.location.equals("-") ? "" : device.location;
						save = true;
						doSet = true;
					}
					if (!StringUtils.isNullOrEmpty(device.building)) {
						oldDevice.building = device.building.equals("-") ? "" : device.building;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.floor)) {
						oldDevice.floor = device.floor.equals("-") ? "" : device.floor;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.room)) {
						oldDevice.room = device.room.equals("-") ? "" : device.room;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.reference1)) {
						oldDevice.reference1 = device.reference1.equals("-") ? "" : device.reference1;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.reference2)) {
						oldDevice.reference2 = device.reference2.equals("-") ? "" : device.reference2;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.reference3)) {
						oldDevice.reference3 = device.reference3.equals("-") ? "" : device.reference3;
						save = true;
					}
					if (!StringUtils.isNullOrEmpty(device.servicePartner)) {
						oldDevice.servicePartner = device.servicePartner.equals("-") ? "" : device.servicePartner;
						save = true;
					}
					// Runs after building, floor and room were updated, so the derived location
					// uses the imported values.
					if (oldDevice.updateLocationFromBFR()) {
						doSet = true;
					}
					if (!StringUtils.isNullOrEmpty(device.contact)) {
						oldDevice.contact = device.contact.equals("-") ? "" : device.contact;
						save = true;
						doSet = true;
					}
					if (!StringUtils.isNullOrEmpty(device.printDevice.operator)) {
						oldDevice.printDevice.operator = device.printDevice.operator.equals("-") ? "" : device.printDevice.operator;
						save = true;
						doSet = true;
					}
					// The four contingent numbers are compared and copied directly, without the
					// empty or "-" rules used for text fields.
					if (oldDevice.printDevice.contract.contingentMono != device.printDevice.contract.contingentMono) {
						oldDevice.printDevice.contract.contingentMono = device.printDevice.contract.contingentMono;
						save = true;
					}
					if (oldDevice.printDevice.contract.contingentColor != device.printDevice.contract.contingentColor) {
						oldDevice.printDevice.contract.contingentColor = device.printDevice.contract.contingentColor;
						save = true;
					}
					if (oldDevice.printDevice.contract.contingentThresholdMono != device.printDevice.contract.contingentThresholdMono) {
						oldDevice.printDevice.contract.contingentThresholdMono = device.printDevice.contract.contingentThresholdMono;
						save = true;
					}
					if (oldDevice.printDevice.contract.contingentThresholdColor != device.printDevice.contract.contingentThresholdColor) {
						oldDevice.printDevice.contract.contingentThresholdColor = device.printDevice.contract.contingentThresholdColor;
						save = true;
					}
					// The groupName column is turned into a group id by the device handler. An
					// empty old or new id becomes "0", and the new id is applied when
					// StringUtils.isNullOrEmpty0 reports false and it differs.
					String newGroup = dHandler.getGroupId(((FieldReader) renderer).get(((FieldReader) renderer).getFieldBySourceName("groupName").getName()));
					if (StringUtils.isNullOrEmpty(oldDevice.groupId)) {
						oldDevice.groupId = "0";
						save = true;
					}
					if (StringUtils.isNullOrEmpty(newGroup)) {
						newGroup = "0";
					}
					if (!StringUtils.isNullOrEmpty0(newGroup)) {
						if (!oldDevice.groupId.equals(newGroup)) {
							oldDevice.groupId = newGroup;
							save = true;
						}
					}
					if (!StringUtils.isNullOrEmpty(contractTypeName)) {
						oldDevice.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();
						save = true;
					}
					// The contract number is compared with equals and copied when it differs,
					// without the "-" rule.
					if (!device.contractNo.equals(oldDevice.contractNo)) {
						oldDevice.contractNo = device.contractNo;
						save = true;
					}
					// Persisted only when a field changed. A failed save is logged for that
					// device, and the import goes on with the next row.
					if (save) {
						try {
							oldDevice.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agentId).persistDevice(oldDevice);
						} catch (Exception ex) {
							AgentErrorHandler.logError("Agent: " + agentId + " Failed to save imported data", oldDevice);
						}
					}
				}
			}
			((IORenderer) renderer).closeIn();
			LogManager.logger.getLog().info(String.format("Finished DeviceList import of file: %s ", fileName));
			// Only the deleted and skipped counts are filled in here.
			ScanResult res = new ScanResult(0, 0, -1, "");
			res.missingPrintDevices = deleted;
			res.otherDevices = skipped;
			return res;
		}
		// Reached only when the header does not match the template, before any row is read.
		throw new Exception("Invalid input format");
	}


}
