/*
 * Runs as a scheduled task that, while interval sync is enabled in the server config, walks the
 * server's agents and syncs each one whose sync mode is eMail and that has bidirectional sync
 * enabled. The task lock keeps runs from overlapping. Each agent's sync lock is held while its
 * sync runs, and the run waits for that sync to finish before moving to the next agent. Errors go
 * to ErrorHandler, and runTask reports true on every path.
 */
package components.server.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.core.sync.SyncModes;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.ServerManager;
import components.server.sync.ServerSyncHandler;
import components.server.sync.SyncExecutor;

import java.util.concurrent.Future;

public class UpstreamPush extends Task{

	public UpstreamPush(String id) {
		super(id);
		setTaskIntervalConfig(ConfigManager.getSyncConfig().getSyncIntervalConfig());
		setEnabled(ConfigManager.getSyncConfig().isSyncIntervalEnabled());
	}
	@Override
	public boolean runTask() {
		try {
			// If another run already holds the task lock, this run skips all work and still
			// reports success rather than waiting.
			if (!getTaskLock().tryLock())
				return true;
			if (ConfigManager.getSyncConfig().isSyncIntervalEnabled())
			{
				for (Agent agent : ServerManager.getInstance().getAgents())
				{
					if (SyncModes.get(AgentManager.getInstance().getConfigHandler(agent.agentId).getSyncConfig().getSyncMode()) == SyncModes.eMail
							&& AgentManager.getInstance().getConfigHandler(agent.agentId).getSyncConfig().isSyncBidiEnabled())
					{
						try {
							agent.getSyncLock(LogManager.logger.getLogSync());
							ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(agent.agentId);
							Future<Boolean> res = SyncExecutor.getInstance().runSync(syncHandler,false,agent.agentId);
							// Blocking on the future keeps the agent's sync lock held for the
							// whole sync and makes agents sync strictly one after another.
							res.get();
						}finally{
							// Checking ownership first avoids releasing a lock this thread never
							// obtained if getSyncLock or the sync itself threw.
							if (agent.syncLock.isHeldByCurrentThread())
								agent.releaseSyncLock(LogManager.logger.getLogSync());
						}
					}
				}
				

			}
			return true;
		}catch (Exception e)
		{
			ErrorHandler.handleException(e);
			return true;
		}finally{
			// When tryLock failed, this thread holds no lock, so the check stops an unlock that
			// would otherwise throw.
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
	}

}
