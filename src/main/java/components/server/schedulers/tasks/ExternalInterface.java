/*
 * Periodically pushes device data through an InterfaceContract, using the interval and enabled
 * flag read from the interface configuration when the task is built.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.common.scheduler.Task;
import components.server.interfaces.InterfaceContract;
import components.server.manager.ConfigManager;

public class ExternalInterface extends Task {

	public ExternalInterface(String name) {		
		super(name);
		setTaskIntervalConfig(ConfigManager.getInterfaceConfig().getInterfaceIntervalConfig());
		setEnabled(ConfigManager.getInterfaceConfig().isInterfaceIntervalEnabled());
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see components.common.scheduler.Task#runTask()
	 */
	@Override
	public boolean runTask(){
		try {
			// A run that finds the lock held returns true and does nothing, so a run that overlaps
			// an earlier one is skipped.
			if (!getTaskLock().tryLock())
				return true;
			// Both flags are read again on every run, so turning either one off stops the pushes
			// without rebuilding the task.
			if (ConfigManager.getInterfaceConfig().isInterfaceEnabled() && ConfigManager.getInterfaceConfig().isInterfaceIntervalEnabled()) {
				InterfaceContract def = new InterfaceContract();
				def.pushDeviceData();
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
		}
		return true;
	}
	
}
