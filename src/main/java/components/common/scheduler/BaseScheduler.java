package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Runs its tasks on a thread pool, each at the next time its TaskIntervalConfig allows.
 */
public abstract class BaseScheduler {
	protected Logger log;
	private final String name;
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private final Map<Task, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
	private ScheduledThreadPoolExecutor executor;
	private volatile boolean started = false;

	public BaseScheduler(Logger log, String name) {
		this.log = (log != null) ? log : Logger.getLogger(name);
		this.name = name;
	}

	/**
	 * Registers a task (scheduled at once when the scheduler runs) and returns it.
	 */
	public <T extends Task> T add(T task) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		task.setLog(log);
		tasks.add(task);
		if (started) {
			schedule(task);
		}
		return task;
	}

	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		if (started) {
			return;
		}
		AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(Math.max(1, tasks.size()), r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setRemoveOnCancelPolicy(true);
		started = true;
		for (Task task : tasks) {
			schedule(task);
		}
	}

	/**
	 * Stops scheduling; with wait, running tasks may finish (up to 5 minutes), else they are interrupted.
	 */
	public void stop(boolean wait) {
		ScheduledThreadPoolExecutor ex;
		synchronized (this) {
			started = false;
			ex = executor;
			executor = null;
			futures.clear();
		}
		if (ex == null) {
			return;
		}
		if (wait) {
			ex.shutdown();
			try {
				if (!ex.awaitTermination(5, TimeUnit.MINUTES)) {
					ex.shutdownNow();
				}
			} catch (InterruptedException e) {
				ex.shutdownNow();
				Thread.currentThread().interrupt();
			}
		} else {
			ex.shutdownNow();
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Schedules all tasks anew, after their interval config or enabled flag changed.
	 */
	public synchronized void reScheduleTasks() {
		for (ScheduledFuture<?> f : futures.values()) {
			f.cancel(false);
		}
		futures.clear();
		if (started) {
			for (Task task : tasks) {
				schedule(task);
			}
		}
	}

	/**
	 * Removes all tasks and cancels their pending runs.
	 */
	public synchronized void clearTasks() {
		for (ScheduledFuture<?> f : futures.values()) {
			f.cancel(false);
		}
		futures.clear();
		tasks.clear();
	}

	/**
	 * Restarts the scheduler when one of its tasks hangs longer than its staled hours.
	 *
	 * @return true when it was restarted
	 */
	boolean restartStaled() throws Exception {
		boolean staled = false;
		for (Task task : tasks) {
			if (task.isStaled()) {
				log.warning("Task " + task.getName() + " of " + name + " is staled.");
				staled = true;
			}
		}
		if (!staled || !started) {
			return false;
		}
		stop(false);
		for (Task task : tasks) {
			if (task.isStaled()) {
				task.resetStaled();
			}
		}
		start();
		return true;
	}

	private synchronized void schedule(Task task) {
		if (!started || executor == null || !task.isEnabled() || task.getTaskIntervalConfig() == null) {
			return;
		}
		long now = System.currentTimeMillis();
		long next = task.getTaskIntervalConfig().getNextRun(now);
		if (next < 0) {
			return;
		}
		futures.put(task, executor.schedule(() -> {
			task.execute();
			if (tasks.contains(task)) {
				schedule(task);
			}
		}, next - now, TimeUnit.MILLISECONDS));
	}
}
