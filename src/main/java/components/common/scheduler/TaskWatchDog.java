/*
 * Runs one daemon thread that asks every added scheduler to restart a hung task and logs each
 * restart. It first runs five minutes after start, then again five minutes after each check ends.
 * start does nothing while the thread runs. stop interrupts it, may wait up to a minute, and
 * clears the executor so start can begin again.
 */
package components.common.scheduler;

import components.base.log.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks its schedulers every few minutes and restarts one whose task hangs.
 */
public class TaskWatchDog {
	private static final long CHECK_MINUTES = 5;
	/**
	 * Copy-on-write, so schedulers can be added while check iterates.
	 */
	private final List<BaseScheduler> schedulers = new CopyOnWriteArrayList<>();
	private ScheduledExecutorService executor;

	public void addScheduler(BaseScheduler scheduler) {
		schedulers.add(scheduler);
	}

	public synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "TaskWatchDog");
			t.setDaemon(true);
			return t;
		});
		executor.scheduleWithFixedDelay(this::check, CHECK_MINUTES, CHECK_MINUTES, TimeUnit.MINUTES);
	}

	public synchronized void stop(boolean wait) {
		if (executor == null) {
			return;
		}
		executor.shutdownNow();
		if (wait) {
			try {
				executor.awaitTermination(1, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		executor = null;
	}

	private void check() {
		for (BaseScheduler s : schedulers) {
			// Each scheduler is caught on its own, so one failure neither skips the rest nor lets
			// an exception escape, which would cancel later runs of the fixed-delay schedule.
			try {
				if (s.restartStaled()) {
					LogManager.logger.getLogScheduler().warning("Scheduler restarted by watchdog.");
				}
			} catch (Exception e) {
				LogManager.logger.getLogScheduler().severe("Watchdog could not restart scheduler: " + e);
			}
		}
	}
}
