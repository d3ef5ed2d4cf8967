/*
 * Upgrades the store's database to the target fix level by running each missing level's migration
 * in ascending order and recording the level reached in the data store. Level 1 refreshes the
 * timestamps of the client contact and its logins and persists the contact. Level 2 copies toner
 * maximum levels from matching agent supply parts onto global parts that have none. Each level
 * writes its number through updateFixLevel once its work has finished.
 */
package components.server.store;

import components.base.log.LogManager;
import components.common.backend.login.UserLogin;
import components.core.device.SupplyPart;
import components.core.device.list.SupplyPartList;
import components.server.manager.ContactManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;

public class FixLevel {	
	private static int fixLevel = 2;	
	
	public static int checkFixlevel(StoreManager store) throws Exception
	{
		int curLevel = store.getStore().getFixLevel();
		// For example, a stored level of 0 runs level 1 and then level 2 and ends at 2. A level of
		// 2 or above runs nothing and rewrites the same value.
		if (curLevel < fixLevel)
		{
			for (int i = curLevel +1;i <= fixLevel;i++)
			{
				curLevel = runFixLevel(i,store);
			}
		}
		store.getStore().getDataStore().dbFixLevel = curLevel;
		return curLevel;
	}
	
	public static int runFixLevel(int level,StoreManager store) throws Exception
	{
		switch (level)
		{
				case 1:
					runLevel1(store,level);
					break;
				case 2:
					runLevel2(store,level);
				default:
					break;
		}
		// The requested level is returned whether or not a case matched it, so checkFixlevel
		// advances through every number up to the target.
		return level;
	}
	
	public static void runLevel1(StoreManager store, int fixLevel) throws Exception
	{
		LogManager.logger.getLog().info("Running Fixlevel " + fixLevel + " on Database.");
		store.getStore().getDataStore().dbFixLevel = fixLevel;
		ContactManager.getInstance().getClient().updateTimestamp();
		for (UserLogin u : ContactManager.getInstance().getClient().logins)
		{
			u.updateTimestamp();
		}
		store.persistContact(ContactManager.getInstance().getClient());
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel " + fixLevel + " on Database");
	}
	
	public static void runLevel2(StoreManager store,int fixLevel) throws Exception
	{
		try {
			LogManager.logger.getLog().info("Running Fixlevel " + fixLevel + " on Database.");
			store.getStore().getDataStore().dbFixLevel = fixLevel;
			SupplyPartList parts = ServerManager.getInstance().getGlobalParts();
			SupplyPartList partsAgents = ServerManager.getInstance().getSupplyParts(null);
			// forceUpdate stays set while global parts are persisted and is cleared in the finally
			// even if a persist throws. In that case updateFixLevel is never reached, and the
			// level is not recorded.
			store.getStore().forceUpdate = true;
			for (SupplyPart part : parts)
			{
				SupplyPart partAgent = partsAgents.getByPartOldKey(part);
				// A global part is changed only when a matching agent part is found by its old key
				// and the global maximum is still 0. Parts that already have a value are left as
				// they are.
				if (partAgent != null && part.tonerMaxLevel == 0)
				{
					part.tonerMaxLevel = partAgent.tonerMaxLevel;
					store.persistGlobalSupplyPart(part);
				}
			}
		} finally
		{
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel " + fixLevel + " on Database");
	}
}
