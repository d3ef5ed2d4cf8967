/*
 * Runs a housekeeping pass on the garbage collector interval from the system configuration. In
 * order, it drops old sent notifications, prunes per-agent history tables, deletes old backup
 * directories, rebuilds device filter maps, prunes the object changes table and deletes old log
 * files. A task lock keeps two passes from overlapping. Each step wraps its own work in exception
 * handling and reports failures itself, so the steps after a failing one still run. Before each
 * loop over agents, the agent collection is first copied to an array.
 */
package components.server.schedulers.tasks;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.common.store.DbEngineTypes;
import components.core.error.AgentErrorHandler;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.QueueManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.notifications.ServerNotificationBase;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.List;

public class GarbageCollector extends Task {
	public GarbageCollector(String name) {		
		super(name);
		setTaskIntervalConfig(ConfigManager.getSystemConfig().getGarbageCollectorIntervalConfig());
	}
	
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see components.common.scheduler.Task#runTask()
	 */
	@Override
	public boolean runTask() {
		
		try {

			// check if we are currently running
			if (!getTaskLock().tryLock())
				return false;
			
			notificationsCleaner();
			historyCleaner();
			backupCleaner();
			modelsRefresher();
			changesCleaner();
			logFileCleaner();
			
			return true;
		
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		// Reached only through the catch, after an exception from the lock or the steps has been
		// reported.
		return false;
	}



	//
	// private handlers
	//
	
	/*
	 * notificationsCleaner
	 * 
	 * Remove sent notifications older than specified in the configuration
	 */
	private void notificationsCleaner() {
		try {
			LogManager.logger.getLog().info("Running Notification Clean");
			Calendar cal = Calendar.getInstance();
			// Clean up the sent messages
			cal.add(Calendar.DAY_OF_YEAR, -1 * ConfigManager.getNotificationConfig().getKeepNotificationsDays());
			List<ServerNotificationBase> sendMessages = StoreManager.getInstance().getSendNotifications();
			for (ServerNotificationBase notification : sendMessages) {
				if (notification.sentDate != null) {
					if (notification.sentDate.before(cal.getTime())) {
						QueueManager.getInstance().clean(notification);
					}
				}
			}
			cal = null;
			LogManager.logger.getLog().info("Finished Notification Clean");
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}
	
	
	/**
	 * Clean agents databases and remove older than 
	 * specified by the global History Days config 
	 * 
	 */
	private void historyCleaner() {
		try {
			LogManager.logger.getLog().info("Running DB History Clean");
			// The loop runs over a fixed array snapshot of the agents, not over the live
			// collection.
			Agent agents[] = ServerManager.getInstance().getAgents().toArray(new Agent[ServerManager.getInstance().getAgents().size()]);
			for(Agent a : agents) {
				// Agents flagged dbFail or agentInactive are skipped here, while modelsRefresher
				// skips only dbFail.
				if (!a.dbFail && !a.agentInactive) {
					LogManager.logger.getLog().info("Agent: " + a.agentId + " cleaning Database History");
					Calendar cal = Calendar.getInstance();
					// The cutoff is recomputed for each agent. For example, historyDays 90 yields
					// the DateAdapter string for the day 90 days back with 00:00:00 appended, and
					// each delete below removes rows whose date column is <= that string.
					cal.add(Calendar.DAY_OF_YEAR, -1 * ConfigManager.getSystemConfig().getHistoryDays());
					IStoreHandler h = AgentManager.getInstance().getStoreHandler(a.agentId);
					DateAdapter da = new DateAdapter();
					String d = new String(da.marshal(cal.getTime()) + " 00:00:00");
					AgentStore h1 = h.getStore();
					try {
						// For embedded HSQLDB, CHECKPOINT writes the current state to the data
						// files, and SET FILES LOG FALSE turns off the redo log while the bulk
						// deletes run.
						if (h1.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
							h1.execStatement("SET FILES LOG FALSE");
							h1.execStatement("CHECKPOINT");
						}
						String sql = new String(String.format("delete from counters where counterCheckDate <= '%s'",d));
						h1.execStatement(sql);
						sql = new String(String.format("delete from tonerlevels where tonerLevelCheckDate <= '%s'",d));
						h1.execStatement(sql);
						sql = new String(String.format("delete from alerts where alertRealTime <= '%s'",d));
						h1.execStatement(sql);
						// After the deletes, the agent's current print devices are written back in
						// full through its store handler.
						AgentManager.getInstance().getStoreHandler(a.agentId).persistDevicesFull(AgentManager.getInstance().getDeviceHandler(a.agentId).getPrintDevices());
					} catch (Exception e ) {
						ErrorHandler.handleException(e);
					} finally {
						// The finally block restores the HSQLDB log and commits. Deletes that
						// already ran are therefore committed even if a later statement failed,
						// and autocommit is then switched back on.
						if (h1.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
							h1.execStatement("CHECKPOINT");
							h1.execStatement("SET FILES LOG TRUE");
						}
						h1.getDataStore().connection.commit();
						h1.getDataStore().connection.setAutoCommit(true);
					}
					a.getAgentHandler().clearStoreHandler();
					da = null;
				}
			}
			LogManager.logger.getLog().info("Finished DB History Clean");
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}
		
	/**
	 * Clean agents database changes table and remove older than 
	 * a month
	 * 
	 */
	private void changesCleaner() {
		try {
			LogManager.logger.getLog().info("Running DB ObjectChanges Clean");
			Agent agents[] = ServerManager.getInstance().getAgents().toArray(new Agent[ServerManager.getInstance().getAgents().size()]);
			for(Agent a : agents) {
				if (!a.dbFail && !a.agentInactive) {
					Calendar cal = Calendar.getInstance();
					// This is a fixed one-month window, independent of historyDays, and here there
					// is no HSQLDB log toggling or explicit commit.
					cal.add(Calendar.MONTH, -1);
					IStoreHandler h = AgentManager.getInstance().getStoreHandler(a.agentId);
					DateAdapter da = new DateAdapter();
					String d = da.marshal(cal.getTime()) + " 00:00:00";
					String sql = String.format("delete from objectchanges where recordTimestamp <= '%s'",d);		
					// The only catch surrounds the whole loop, so an exception for one agent skips
					// every agent after it.
					h.getStore().execStatement(sql);
					a.getAgentHandler().clearStoreHandler();
				}
			}
			LogManager.logger.getLog().info("Finished DB ObjectChanges Clean");
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}
		
	
	/*
	 * backupCleaner
	 * 
	 * Cleans older than a month old backup directories
	 */
	private void backupCleaner() {
		try {
			LogManager.logger.getLog().info("Running Backup Clean");
			Calendar cal = Calendar.getInstance();
			// Directories last modified more than one month before this run are deleted. The
			// filter below reads this same Calendar.
			cal.add(Calendar.MONTH, -1);
			File f = new File(ConfigManager.getSystemConfig().getBaseDataPath());
			FileFilter ff = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						// The tokens are matched against the whole absolute path, so a token
						// inside the base data path itself would make every old subdirectory
						// match.
						if (pathname.getAbsolutePath().contains("db_") 
										|| pathname.getAbsolutePath().contains("config_")
										|| pathname.getAbsolutePath().contains("agents_")) {
							Calendar cal2 = Calendar.getInstance();
							cal2.setTime(new java.util.Date(pathname.lastModified()));
							if (cal.after(cal2)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			// If the base path is not a readable directory, listFiles returns null and the loop
			// throws into the catch below.
			for (File path : f.listFiles(ff)) {
				if (path.isDirectory())
					PathUtils.delete(path.getAbsolutePath(),true);
			}
			LogManager.logger.getLog().info("Finished Backup Clean");
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}
	
	
	private void logFileCleaner() {
		try {
			LogManager.logger.getLog().info("Running Logfile Clean");
			Calendar cal = Calendar.getInstance();
			// Service log files older than 7 days are deleted in the first pass.
			cal.add(Calendar.DAY_OF_YEAR, -7);
			File f = new File(ConfigManager.getSystemConfig().getLogFilesPath());
			FileFilter ff = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return false;
					} else 
					if (pathname.isFile()) {
						// Directories are rejected first. Only regular files whose path contains
						// one of the two service tokens are then checked for age.
						if (pathname.getAbsolutePath().contains("scsService") || pathname.getAbsolutePath().contains("fdsService")) {
							Calendar cal2 = Calendar.getInstance();
							cal2.setTime(new java.util.Date(pathname.lastModified()));
							if (cal.after(cal2)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			for (File path : f.listFiles(ff)) {
				if (path.isFile())
					FileUtils.delete(path);
			}
			// clean agent logs
			f = new File(ConfigManager.getSystemConfig().getLogFilesPath() + "/agents");
			// This moves the same Calendar back a further 7 days, so a run on day D deletes log_
			// files under the agents folder modified before D-14, while the first pass used D-7.
			// Both filters read this one Calendar, so the shift must come after the first deletion
			// loop.
			cal.add(Calendar.DAY_OF_YEAR, -7);
			ff = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return false;
					} else 
					if (pathname.isFile()) {
						if (pathname.getAbsolutePath().contains("log_")) {
							Calendar cal2 = Calendar.getInstance();
							cal2.setTime(new java.util.Date(pathname.lastModified()));
							if (cal.after(cal2)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			// If the agents folder is missing, listFiles returns null here. The service logs are
			// already deleted by then, but the finish message is not logged.
			for (File path : f.listFiles(ff)) {
				if (path.isFile())
					FileUtils.delete(path);
			}
			LogManager.logger.getLog().info("Finished Logfile Clean");
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	
	/*
	 * modelsRefresher
	 * 
	 * rebuild the filtermaps of all agents, then of the server
	 */
	private void modelsRefresher() {
		LogManager.logger.getLog().info("Running Filtermap Refresh");
		// There is no outer try around this loop. Each agent's filter map is rebuilt in its own
		// try, so one failure does not stop the rest, and inactive agents are included.
		Agent agents[] = ServerManager.getInstance().getAgents().toArray(new Agent[ServerManager.getInstance().getAgents().size()]);
		for(Agent a : agents) {
			if (!a.dbFail)
				try {
					a.getAgentHandler().getDeviceHandler().buildFilterMap();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
		}
		try {
			// The server filter map is rebuilt only after every agent's rebuild has been
			// attempted.
			ServerManager.getInstance().buildFilterMap();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		LogManager.logger.getLog().info("Finished Filtermap Refresh");
	}	
	

}
