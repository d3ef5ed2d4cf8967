package components.server;

import components.base.log.LogManager;
import components.server.backend.ServerBackendService;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LicenseManager;
import components.server.manager.NotificationManager;
import components.server.manager.QueueManager;
import components.server.manager.ScheduleManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.store.FixLevel;
import components.server.update.UpdateUtil;

import java.io.File;

/**
 * Starts the server in the working folder: configs, store, dealer and logins, licences, agents,
 * notification queue, schedulers and the web server. When the web server stops, the rest is
 * stopped and, where an update or a service restart was asked for, the updater takes over.
 */
public class ServerMain {

	public static void main(String[] args) throws Exception {
		start();
		ServerBackendService service = ServerBackendService.getInstance();
		service.joinServer();
		stop();
		String systemPath = ConfigManager.getSystemConfig().getBaseDataPath();
		if (service.restartService) {
			UpdateUtil.runRestart(systemPath, service.runUpdate);
		} else if (!service.runUpdate.isEmpty()) {
			// a JRE package brings jreupdater.jar; the update check's JRE download stops with the type "server"
			if ("jre".equals(service.updateType) || new File(service.runUpdate, "jreupdater.jar").exists()) {
				UpdateUtil.runJREUpdate(systemPath, service.runUpdate);
			} else {
				UpdateUtil.runUpdate(systemPath, service.runUpdate);
			}
		}
	}

	public static void start() throws Exception {
		ConfigManager.loadConfig();
		ConfigManager.getSystemConfig().initDirectories();
		LogManager.logger.init(ConfigManager.getSystemConfig());
		StoreManager.initInstance();
		ContactManager.getInstance();
		FixLevel.checkFixlevel(StoreManager.getInstance());
		LicenseManager.getNewInstance();
		ServerManager.getInstance().loadAgents(false, false);
		QueueManager.initInstance();
		NotificationManager.getInstance();
		ScheduleManager.initInstance();
		ScheduleManager.getInstance().start();
		ServerBackendService service = ServerBackendService.getInstance();
		service.initServer();
		service.startServer();
	}

	public static void stop() throws Exception {
		ScheduleManager.getInstance().stop(true);
		StoreManager.getInstance(true).close();
	}
}
