/*
 * Scheduler that owns the incoming and outgoing queue tasks: it registers them in its constructor
 * and logs when it starts or stops. The task handles sit in static fields so that other code can
 * reach them. A handle stays null if registration throws, because the error is handled in the
 * constructor and not rethrown. Running and stopping the tasks is left to BaseScheduler's start
 * and stop.
 */
package components.server.schedulers;

import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.server.schedulers.tasks.IncomingQueue;
import components.server.schedulers.tasks.OutgoingQueue;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 *
 * handles the incoming and outgoing queue jobs
 * 
 */
public class QueueHandler extends BaseScheduler {
	/**
	 * These are static, so constructing another QueueHandler overwrites them.
	 */
	public static Task incomingQueue = null;
	public static Task outgoingQueue = null;
	
	public static int incomingQueueWarnings = 0;
	public static int outgoingQueueWarnings = 0;
	
	/**
	 * constructor
	 * 
	 * @param log
	 */
	public QueueHandler(Logger log) {
		super(log, "QueueHandler");
		
		// The incoming queue is registered before the outgoing one.
		try {
			
			// incoming queue first
			incomingQueue = add(new IncomingQueue(null));
			// then the outgoing queue
			outgoingQueue = add(new OutgoingQueue(null));
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
			// Once handled, construction completes with only the tasks that were added before the
			// failure.
			AgentErrorHandler.handleException(e);
		}
	}
	
	@Override
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		super.start();
		// The log line runs only if super.start returned without throwing.
		LogManager.logger.getLog().info("QueueHandler started."); 
	}

	@Override
	public void stop(boolean wait) {
		super.stop(wait);
		LogManager.logger.getLog().info("QueueHandler stopped."); 
	}
}
