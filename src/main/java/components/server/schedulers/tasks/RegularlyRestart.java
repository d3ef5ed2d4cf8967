/*
 * Scheduled task that restarts the service. Its interval comes from the system restart
 * configuration, and it is enabled only when weekly restart is configured. runTask checks that
 * flag again at run time and hands the actual stop to a separate thread.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.server.backend.ServerBackendService;
import components.server.manager.ConfigManager;

public class RegularlyRestart extends Task {
    public RegularlyRestart(String id) {
        super(id);
        setTaskIntervalConfig(ConfigManager.getSystemConfig().getRestartIntervalConfig());
        setEnabled(ConfigManager.getSystemConfig().isWeeklyServiceRestart());
    }

    @Override
    public boolean runTask() {
        if(!getTaskLock().tryLock()) {
            return false;
        }
        try {
            // The flag is read again on each run, so turning weekly restart off after construction
            // stops further restarts even while the task stays scheduled.
            if(ConfigManager.getSystemConfig().isWeeklyServiceRestart()){
                LogManager.logger.getLog().info("Initiating regularly weekly restart of service.");
                
                // The stop runs on its own thread after a 5000 ms sleep, so runTask returns and
                // releases the task lock without waiting for stopServer; exceptions there are only
                // passed to ErrorHandler.
                Thread thread = new Thread("Shutdown"){
                    @Override
                    public void run(){
                        try {
                            Thread.sleep(5000);
                            ServerBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
                        } catch (Exception e) {
                        	ErrorHandler.handleException(e);
                        }
                        
                    }
                };

                thread.start();
                
            }
        } finally {
            if(getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        return true;
    }
}
