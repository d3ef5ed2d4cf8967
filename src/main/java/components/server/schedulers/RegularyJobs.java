package components.server.schedulers;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.server.schedulers.tasks.AutoBackup;
import components.server.schedulers.tasks.ERSTasks;
import components.server.schedulers.tasks.ExternalInterface;
import components.server.schedulers.tasks.GarbageCollector;
import components.server.schedulers.tasks.KFSTasks;
import components.server.schedulers.tasks.RegularlyRestart;
import components.server.schedulers.tasks.SDSTasks;
import components.server.schedulers.tasks.SyncCheck;
import components.server.schedulers.tasks.UpdateCheck;
import components.server.schedulers.tasks.UpstreamPush;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 *
 * handles all jobs that needs to run periodically
 * <ul>
 * 	<li>push new data to upstream</li>
 * 	<li>collect garbage from agent database, application storage, etc.</li>
 * </ul>
 * 
 */
public class RegularyJobs extends BaseScheduler {
	/**
	 * These fields are static, so every new RegularyJobs replaces the handles shared here.
	 */
	public static Task upstreamPush = null;
	public static Task garbageCollector = null;
	public static Task updateCheck = null;
	public static Task interfacePush = null;
	public static Task syncCheck = null;
	public static Task autoBackup = null;
	public static Task sdsServices = null;
	public static Task kfsServices = null;
	public static Task ersServices = null;
	public static Task restartService = null;

	/**
	 * constructor
	 * 
	 * @param log
	 */
	public RegularyJobs(Logger log) {
		super(log, "RegularyJobs");
		
		// All tasks share one try block. The first one that fails to add stops the rest from being
		// added, and the failure is only reported.
		try {
			// upstream push
			upstreamPush = add(new UpstreamPush(null));
			
			// push files to other interface
			interfacePush = add(new ExternalInterface(null));
			
			// clean up garbage
			garbageCollector = add(new GarbageCollector(null));
			
			// check for updates
			updateCheck = add(new UpdateCheck(null));
			
			// check syncing of agents
			syncCheck = add(new SyncCheck(null));
			
			// backup agent service
			autoBackup = add(new AutoBackup(null));
			
			// SDS service tasks
			sdsServices = add(new SDSTasks(null));
			
			// KFS service tasks
			kfsServices = add(new KFSTasks(null));
			
			// ERS service tasks
			ersServices = add(new ERSTasks(null));
			
			// regular restart of the service
			restartService = add(new RegularlyRestart(null));
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
			ErrorHandler.handleException(e);
		}
	}
	
	@Override
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		// The message is logged after super.start, so it appears only if starting threw nothing.
		super.start();
		LogManager.logger.getLog().info("Job Scheduler started."); 
	}

	@Override
	public void stop(boolean wait) {
		super.stop(wait);
		LogManager.logger.getLog().info("Job Scheduler stopped."); 
	}
}
