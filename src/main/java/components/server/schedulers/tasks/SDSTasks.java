/*
 * Runs device matching for every agent that has sdsBooked set. The daily schedule is built in the
 * constructor and is not read from configuration.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.server.agentdata.Agent;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

public class SDSTasks extends Task {
    public SDSTasks(String id) {
        super(id);
        // The schedule is built in code: unit Day with interval 1 at a fixed rate, day selection
        // on, and hour selection off except for hour 6, with runMinute 20.
        TaskIntervalConfig taskInterval = new TaskIntervalConfig();
        taskInterval.setDays(true);
        taskInterval.setHours(false);
        taskInterval.setHour(6,true);
        taskInterval.intervalUnit = IntervalUnitEnum.Day.getValue();
        taskInterval.interval = 1;
        taskInterval.atFixedRate = true;
        taskInterval.runMinute = 20;
        setTaskIntervalConfig(taskInterval);
    }

    @Override
    public boolean runTask() {
        if(!getTaskLock().tryLock()) {
            return false;
        }
        try {
                // Agents with a database failure are logged and skipped. Each matchServiceDevices
                // call has its own try, so an exception for one agent does not stop the loop for
                // the rest.
                for (Agent agent : ServerManager.getInstance().getAgents()) {
                    if (agent.sdsBooked) {
                        if (agent.dbFail) {
                            LogManager.logger.getLogExtension().warning("HP SDS Service skipped because of DBError for Agent: " + agent.agentId);
                            continue;
                        }
                        try {
                            ExtensionManager.getInstance().matchServiceDevices(agent.agentId, 2, false);
                        } catch (Exception e) {
                            ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
                        }
                    }
                }

        } finally {
            if(getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        // Returns false only when another run holds the task lock.
        return true;
    }
}
