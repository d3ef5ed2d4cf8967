package components.server;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.server.backend.ServerBackendService;
import components.server.backend.soap.SoapErrorHandler;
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

/**
 * Starts the server in the working folder: configs, store, dealer and logins, licences, agents,
 * notification queue, schedulers and the web server. When the web server stops for an update or
 * a service restart, the rest is stopped and the updater takes over.
 */
public class ServerMain {

	public static void main(String[] args) throws Exception {
		start();
		// a stop by signal (service manager) shuts the store down as the stop below does
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}));
		ServerBackendService service = ServerBackendService.getInstance();
		// a restart of the web part (restartServer) stops Jetty too: only a stop that asks for a
		// restart or an update ends the program
		do {
			service.joinServer();
			Thread.sleep(100);
		} while (service.runUpdate.isEmpty());
		stop();
		String systemPath = ConfigManager.getSystemConfig().getBaseDataPath();
		if (service.restartService) {
			UpdateUtil.runRestart(systemPath, service.runUpdate);
		} else if ("jre".equals(service.updateType)) {
			UpdateUtil.runJREUpdate(systemPath, service.runUpdate);
		} else {
			UpdateUtil.runUpdate(systemPath, service.runUpdate);
		}
	}

	public static void start() throws Exception {
		ConfigManager.loadConfig();
		ConfigManager.getSystemConfig().initDirectories();
		LogManager.logger.init(ConfigManager.getSystemConfig());
		SoapErrorHandler.logger = LogManager.logger.getLogInterface();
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

	private static boolean stopped = false;

	/** Runs once: from main after the web server stopped, or from the shutdown hook. */
	public static synchronized void stop() throws Exception {
		if (stopped) {
			return;
		}
		stopped = true;
		ScheduleManager.getInstance().stop(true);
		StoreManager.getInstance(true).close();
	}
}
