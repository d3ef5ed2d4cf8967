package components.base.log;

import components.common.configuration.ISystemConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The named loggers of the server. Until init() they write to the console only (the JDK's root
 * handler); init() adds a rotating file "<name>.log.<n>" per logger under the log folder (the auth
 * log under the auth log folder).
 */
public class LogManager {

	public static final LogManager logger = new LogManager();

	private final Map<String, Handler> handlers = new HashMap<>();
	private ISystemConfig config;

	private final Logger log = Logger.getLogger("server");
	private final Logger logSync = Logger.getLogger("sync");
	private final Logger logMail = Logger.getLogger("mail");
	private final Logger logExtension = Logger.getLogger("extension");
	private final Logger logInterface = Logger.getLogger("interface");
	private final Logger logOrder = Logger.getLogger("order");
	private final Logger logScheduler = Logger.getLogger("scheduler");
	private final Logger logPerformance = Logger.getLogger("performance");
	private final Logger logDefinition = Logger.getLogger("definition");
	// a child of the server log: its records also reach server.log
	private final Logger logAuth = Logger.getLogger("server.auth");

	private LogManager() {
		// the scheduler log stays silent until initLogScheduler()
		logScheduler.setLevel(Level.OFF);
	}

	/**
	 * Adds the log files; levels and sizes come from the system config. Sync, scheduler,
	 * performance and interface logs take their own level when the config has one.
	 */
	public synchronized void init(ISystemConfig config) {
		this.config = config;
		new File(config.getLogFilesPath()).mkdirs();
		int size = config.getMaxLogfileSize(), count = config.getMaxLogfiles();
		addFile(log, config.getLogLevel(), size, count);
		addFile(logSync, level("getLogLevelSync"), intValue("getMaxSyncLogfileSize", size), intValue("getMaxSyncLogfiles", count));
		addFile(logMail, config.getLogLevel(), size, count);
		addFile(logExtension, config.getLogLevel(), size, count);
		addFile(logInterface, level("getLogLevelInterface"), size, count);
		addFile(logOrder, config.getLogLevel(), size, count);
		addFile(logPerformance, level("getLogLevelPerformance"), size, count);
		addFile(logDefinition, config.getLogLevel(), size, count);
		// the auth log has its own folder where the config names one
		addFile(logAuth, text("getAuthLogFilesPath", config.getLogFilesPath()), config.getLogLevel(), size, count);
	}

	/** Switches the scheduler log on (with its file once init() ran). */
	public synchronized void initLogScheduler() {
		if (config == null)
			logScheduler.setLevel(Level.INFO);
		else
			addFile(logScheduler, level("getLogLevelScheduler"), config.getMaxLogfileSize(), config.getMaxLogfiles());
	}

	private void addFile(Logger l, String level, int size, int count) {
		addFile(l, config.getLogFilesPath(), level, size, count);
	}

	private void addFile(Logger l, String folder, String level, int size, int count) {
		l.setLevel(Level.parse(level));
		try {
			Handler h = new FileHandler(folder + "/" + l.getName() + ".log.%g", size, count, true);
			h.setFormatter(new SimpleFormatter());
			Handler old = handlers.put(l.getName(), h);
			if (old != null) {
				l.removeHandler(old);
				old.close();
			}
			l.addHandler(h);
		} catch (IOException | SecurityException e) {
			l.severe("Cannot open log file for " + l.getName() + ": " + e.getMessage());
		}
	}

	// optional settings that only the full system config carries
	private String level(String getter) {
		return text(getter, config.getLogLevel());
	}

	private String text(String getter, String def) {
		try {
			return (String) config.getClass().getMethod(getter).invoke(config);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return def;
		}
	}

	private int intValue(String getter, int def) {
		try {
			return (Integer) config.getClass().getMethod(getter).invoke(config);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return def;
		}
	}

	public Logger getLog() {
		return log;
	}

	public Logger getLogSync() {
		return logSync;
	}

	public Logger getLogMail() {
		return logMail;
	}

	public Logger getLogExtension() {
		return logExtension;
	}

	public Logger getLogInterface() {
		return logInterface;
	}

	public Logger getLogOrder() {
		return logOrder;
	}

	public Logger getLogScheduler() {
		return logScheduler;
	}

	public Logger getLogPerformance() {
		return logPerformance;
	}

	public Logger getLogDefinition() {
		return logDefinition;
	}

	public Logger getLogAuth() {
		return logAuth;
	}
}
