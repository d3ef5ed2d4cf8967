/*
 * Runs the automatic update checks on each run: license key and server or JRE updates when
 * auto-update is enabled, then agent service and certificate checks every time. While the update
 * steps run it holds the sync lock of every agent, and it releases those locks and the task lock
 * in the finally block.
 */
package components.server.schedulers.tasks;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.common.scheduler.Task;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.ServerManager;
import components.server.update.UpdateUtil;

public class UpdateCheck extends Task {
    public UpdateCheck(String id) {
        super(id);
        setTaskIntervalConfig(ConfigManager.getSystemConfig().getUpdateCheckIntervalConfig());
        setEnabled(ConfigManager.getUpdateConfig().isAutoUpdateEnabled());
    }

    public boolean runTask() {
        UpdateRequest uResponse;
        try {
            // Unlike the other tasks, a busy task lock returns true here.
            if(!getTaskLock().tryLock()) {
                return true;
            }
            if (ConfigManager.getUpdateConfig().isAutoUpdateEnabled()) {
                // Every agent's sync lock is taken before any update step, so agent syncs are
                // blocked until the finally block releases them.
                for (Agent agent : ServerManager.getInstance().getAgents()) {
                    agent.getSyncLock(LogManager.logger.getLog());
                }
                if (ConfigManager.getUpdateConfig().isAutoKeyUpdate()) {
                    try {
                        LogManager.logger.getLog().info("Checking for available License Key Update");
                        uResponse = UpdateUtil.checkForKeyUpdate(true);
                        if (uResponse.updateAvailable && uResponse.updateUseable) {
                            UpdateUtil.getKeyUpdate(uResponse);
                        }
                    } catch (Exception e) {
                        ErrorHandler.handleException(e);
                    }
                }
                if (ConfigManager.getUpdateConfig().isAutoServerUpdate()) {
                    try {
                        LogManager.logger.getLog().info("Checking for available Server Update");
                        uResponse = UpdateUtil.checkForUpdatePackage(true);
                        // productType 4 leads to getServerUpdate and needs both updateAvailable
                        // and updateUseable; productType 98 leads to getJREUpdate and needs only
                        // updateAvailable.
                        if (uResponse.updateAvailable && uResponse.updateUseable && uResponse.productType == 4) {
                            UpdateUtil.getServerUpdate(uResponse);
                        }else if (uResponse.updateAvailable && uResponse.productType == 98){
                            UpdateUtil.getJREUpdate(uResponse);
                        }
                    } catch (Exception e) {
                        ErrorHandler.handleException(e);
                    }
                }
            }
            // These two checks run even when auto-update is off, each in its own try, so a failure
            // in one does not skip the other.
            try {
                UpdateUtil.checkAgentsServices();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }
            try {
                UpdateUtil.checkCertificateUpdate();
            } catch (Exception e) {
                ErrorHandler.handleException(e);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        } finally {
            if(getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
            // Releases only the sync locks this thread holds, so an early return before they were
            // taken leaves other holders alone.
            for (Agent agent : ServerManager.getInstance().getAgents()) {
                if (agent.syncLock.isHeldByCurrentThread()) {
                    agent.syncLock.unlock();
                }
            }
        }
        return true;
    }
}
