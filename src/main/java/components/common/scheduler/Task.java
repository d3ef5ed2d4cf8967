package components.common.scheduler;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A job that a BaseScheduler runs on its TaskIntervalConfig.
 */
public abstract class Task {
	private String name;
	private Logger log;
	private TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig();
	private volatile boolean enabled = true;
	private boolean trackTask = false;
	private boolean logExecution = true;
	private int staledHours = 0;
	private volatile long runningSince = 0;
	private ReentrantLock taskLock = new ReentrantLock();

	public Task(String name) {
		this.name = (name == null) ? getClass().getSimpleName() : name;
	}

	/**
	 * The work of the task.
	 *
	 * @return false when the run was skipped
	 */
	public abstract boolean runTask();

	/**
	 * Runs the task once, logging its start and end (unless switched off) and catching every error.
	 */
	void execute() {
		if (!enabled) {
			return;
		}
		Level level = logExecution ? Level.INFO : Level.FINEST;
		runningSince = System.currentTimeMillis();
		try {
			log(level, "Task " + name + " started.");
			boolean done = runTask();
			log(level, "Task " + name + (done ? " finished." : " skipped."));
		} catch (Throwable t) {
			log(Level.SEVERE, "Task " + name + " failed: " + t);
		} finally {
			runningSince = 0;
		}
	}

	private void log(Level level, String msg) {
		Logger l = (log != null) ? log : Logger.getLogger(Task.class.getName());
		l.log(level, msg);
	}

	/**
	 * True when the task has been running for longer than its staled hours (a tracked task
	 * without staled hours: one hour).
	 */
	boolean isStaled() {
		long since = runningSince;
		int hours = (staledHours > 0) ? staledHours : (trackTask ? 1 : 0);
		return hours > 0 && since > 0 && System.currentTimeMillis() - since > hours * 3600000L;
	}

	/**
	 * Gives a staled task a fresh lock, as the hung run may never release its own.
	 */
	void resetStaled() {
		taskLock = new ReentrantLock();
		runningSince = 0;
	}

	public ReentrantLock getTaskLock() {
		return taskLock;
	}

	public String getName() {
		return name;
	}

	void setLog(Logger log) {
		this.log = log;
	}

	public synchronized TaskIntervalConfig getTaskIntervalConfig() {
		return taskIntervalConfig;
	}

	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		this.taskIntervalConfig = taskIntervalConfig;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** A tracked task is watched for hanging runs. */
	public void setTrackTask(boolean trackTask) {
		this.trackTask = trackTask;
	}

	/** Whether each run is logged at start and end. */
	public void setLogExecution(boolean logExecution) {
		this.logExecution = logExecution;
	}

	public void setStaledHours(int staledHours) {
		this.staledHours = staledHours;
	}
}
