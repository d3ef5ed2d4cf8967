package components.server.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.core.sync.SyncModes;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.LicenseManager;
import components.server.manager.ServerManager;
import components.server.schedulers.QueueHandler;
import components.server.sync.ServerSyncHandler;
import components.server.sync.SyncExecutor;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Incoming Mail Queue Handler
 * 
 * This is called on a regular interval, checks for incoming agent mail
 * and syncs the updated agents when mail sync is configured.
 */
public class IncomingQueue extends Task {
	
	public IncomingQueue(String name) {		
		super(name);
		setTrackTask(true);
		setTaskIntervalConfig(ConfigManager.getSyncConfig().getMailQueueIntervalConfig());
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see components.common.scheduler.Task#runTask()
	 */
	@Override
	public boolean runTask() {

		// check if we are already running
		if (!getTaskLock().tryLock())
			return false;

		// Every return inside this try, including the skip returns that give false, passes through
		// the finally that releases the task lock.
		try {
			LicenseManager.getInstance().checkKeys();
			if (!ConfigManager.getSyncConfig().checkStoreConfig()) {
				// incomingQueueWarnings is shared and never reset here, so the warning stops once
				// the counter exceeds 3.
				if (QueueHandler.incomingQueueWarnings <= 3) {
						LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
						QueueHandler.incomingQueueWarnings++;
				}
				return false;
			}
			// Mail is handled only with at least one activated client license or a flat license.
			if (LicenseManager.getInstance().getActivatedClientLicenses() == 0 && !LicenseManager.getInstance().isFlatEnabled()) {
				LogManager.logger.getLogSync().warning("Server has no Agent Licenses. Skipping MaiQueue Handling");
				return false;
			}
			// the mail store is set up, handle the agents mail
			LogManager.logger.getLogMail().finer("Entering Incoming MailQueue handling loop");
			List<String> agentsUpdated = ServerSyncHandler.checkForAgentsMail(false);
			for (String agentId : agentsUpdated) {
				// skip agents that are not known to the server
				Agent agent = ServerManager.getInstance().getAgent(agentId);
				if (agent == null)
					continue;
				// skip agents that are currently locked for sync
				agent = ServerManager.getInstance().getAgent(agentId);
				if (agent.syncLock.isLocked())
					continue;
				// sync the agent if mail sync with bidirectional sync after receive is enabled
				if (SyncModes.get(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMode()) == SyncModes.eMail
						&& AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isSyncBidiEnabled()
						&& ConfigManager.getSyncConfig().isSyncAfterAgentdataReceive())
				    try {
				    	// res.get() waits for each sync, so agents are synced one at a time while
				    	// the task lock stays held. A failed sync leaves the loop through the
				    	// outer catch.
				    	agent.getSyncLock(LogManager.logger.getLogSync());
				    	ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(agentId);
				    	Future<Boolean> res = SyncExecutor.getInstance().runSync(syncHandler,false,agentId);
				    	res.get();	
				    } finally {
				    	// Release is guarded by ownership, so this thread never frees a sync lock
				    	// it did not take.
				    	if (agent.syncLock.isHeldByCurrentThread())
				    		agent.releaseSyncLock(LogManager.logger.getLogSync());
				    }
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			ErrorHandler.logException(LogManager.logger.getLogMail(), e);
		} finally {
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		LogManager.logger.getLogMail().finer("Leaving Incoming MailQueue handling loop");
		return true;

	}

}
