/*
 * Periodically asks NotificationManager to build warnings for agents that are not syncing. It is
 * enabled only when the sync configuration asks for those warnings.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.server.manager.ConfigManager;
import components.server.manager.NotificationManager;

public class SyncCheck extends Task {
    public SyncCheck(String id) {
        super(id);
        // Runs every 20 minutes starting at minute 0, restricted to work days and work hours, with
        // hours 6, 7 and 8 switched off.
        TaskIntervalConfig interval = new TaskIntervalConfig(IntervalUnitEnum.Minute, 20, false);
        interval.runMinute = 0;
        interval.setHours(false);
        interval.setDays(false);
        interval.setWorkDays(true);
        interval.setWorkHours(true);
        interval.setHour(6, false);
        interval.setHour(7, false);
        interval.setHour(8, false);
        setTaskIntervalConfig(interval);
        setEnabled(ConfigManager.getSyncConfig().isWarnAgentNotSyncing());
    }

    public boolean runTask() {
        if(!getTaskLock().tryLock()) {
            return false;
        }
        try {
            NotificationManager.getInstance().buildSyncWarnings();
        } catch (Exception e) {
            // Exceptions are handled here and the method still returns true; only a busy task lock
            // gives false.
            ErrorHandler.handleException(e);
        } finally {
            if(getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }
}
