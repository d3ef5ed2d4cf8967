/*
 * Builds and runs the server's schedulers as a singleton: a queue handler, the regular jobs and a
 * watchdog. initInstance must be called before getInstance returns non-null; start and stop then
 * drive all three in the same order, and clearTasks empties both schedulers.
 */
package components.server.manager;

import components.base.log.LogManager;
import components.common.scheduler.TaskWatchDog;
import components.server.schedulers.QueueHandler;
import components.server.schedulers.RegularyJobs;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.logging.Level;

public class ScheduleManager {
	private static ScheduleManager instance;

	private TaskWatchDog watchDog = null;
	private QueueHandler queueHandler = null;
	private RegularyJobs regularyJobs = null;

	/**
	 * The scheduler log is initialised only when its configured level is not OFF; Level.parse
	 * throws IllegalArgumentException for an unknown level name.
	 */
	private ScheduleManager () {
		// init loggers
		if (Level.parse(ConfigManager.getSystemConfig().getLogLevelScheduler()) != Level.OFF)
			LogManager.logger.initLogScheduler();

		// init schedulers
		queueHandler = new QueueHandler(LogManager.logger.getLogScheduler());
		regularyJobs = new RegularyJobs(LogManager.logger.getLogScheduler());
		// init watchdog
		watchDog = new TaskWatchDog();
		// Only regularyJobs is registered with the watchdog; the queue handler is not.
		watchDog.addScheduler(regularyJobs);
	}

	public static void initInstance () throws SQLException {
		if (instance == null)
			instance = new ScheduleManager ();
	}

    public static void reinitInstance() throws Exception {
    	// The previous instance is discarded here without stopping its schedulers.
    	instance = null;
    	initInstance();
    }

	public static ScheduleManager getInstance () {
		return instance;
	}

	public synchronized QueueHandler getQueueHandler () {
		return queueHandler;
	}

	public synchronized RegularyJobs getRegularyJobs () {
		return regularyJobs;
	}

	public synchronized void start () throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		// startup all schedulers
		watchDog.start();
		queueHandler.start();
		regularyJobs.start();
	}

	public synchronized void stop (boolean wait) {
		LogManager.logger.getLog().info("Stopping Schedulers !");

		// stop all schedulers
		watchDog.stop(wait);
		queueHandler.stop(wait);
		regularyJobs.stop(wait);
	}

	public synchronized void clearTasks() {
		regularyJobs.clearTasks();
		queueHandler.clearTasks();
	}

}
