package components.agent.store;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;

/**
 * Brings an agent database up to fixLevel by running each missing level once, in ascending
 * order, as the server's FixLevel does for the server database.
 */
public class FixLevel {
	static int fixLevel = 1;

	public static int checkFixlevel(IStoreHandler store) throws Exception {
		int curLevel = store.getStore().getFixLevel();
		for (int i = curLevel + 1; i <= fixLevel; i++)
			curLevel = runFixLevel(i, store);
		store.getStore().getDataStore().dbFixLevel = curLevel;
		return curLevel;
	}

	public static int runFixLevel(int level, IStoreHandler store) throws Exception {
		switch (level) {
		case 1:
			runLevel1(store, level);
			break;
		default:
			break;
		}
		return level;
	}

	/** Level 1: assigns the supply parts to all toners once and stores the devices again. */
	public static void runLevel1(IStoreHandler store, int level) throws Exception {
		String agentId = store.getStore().getAgentId();
		LogManager.logger.getLog().info("Agent: " + agentId + " running Fixlevel " + level + " on Database.");
		store.getStore().forceUpdate = true;
		try {
			AgentManager.getInstance().getDeviceHandler(agentId).reasignParts();
			store.persistDevicesFull(AgentManager.getInstance().getDeviceHandler(agentId).getPrintDevices());
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(level);
		LogManager.logger.getLog().info("Agent: " + agentId + " finished Fixlevel " + level + " on Database.");
	}
}
