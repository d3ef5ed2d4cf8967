/*
 * Runs a daily job that, when the first server service registered under id 6 is running, has the
 * extension manager match devices for id 6. The schedule is built in code rather than read from
 * configuration. Every path through runTask that returns gives true, whether matching ran, failed
 * or was skipped.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

public class ERSTasks extends Task {
	
	public ERSTasks(String name) {		
		super(name);

		TaskIntervalConfig taskInterval = new TaskIntervalConfig();
		taskInterval.setDays(true);
		taskInterval.setHours(false);
		taskInterval.setHour(6, true);
		taskInterval.intervalUnit = IntervalUnitEnum.Day.getValue();
		taskInterval.interval = 1;
		taskInterval.atFixedRate = true;
		// Hour 6 is shared with KFSTasks, which sets run minute 25 instead of 10.
		taskInterval.runMinute = 10;
		setTaskIntervalConfig(taskInterval);
		setStaledHours(5);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see components.common.scheduler.Task#runTask()
	 */
	@Override
	public boolean runTask(){
		// The lookup sits outside the try block, so only exceptions from matching go to the
		// extension log.
		AgentService srv = (AgentService) ServerManager.getInstance().getServerServices(6).get(0);
		if (srv.isServiceRunning()){
			try {
				ExtensionManager.getInstance().matchServiceDevices("",6, false);
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogExtension(),e);
			}
		}
		return true;
	}
	
}
