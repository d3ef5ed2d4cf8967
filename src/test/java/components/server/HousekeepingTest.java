/*
 * Runs the scheduled housekeeping tasks directly through runTask against a started TestServer and
 * checks their effects. GarbageCollector removes aged folders, logs and sent notifications.
 * SyncCheck queues one warning per silent active agent. RegularlyRestart starts a Shutdown thread.
 * UpstreamPush reaches the licence check for agents that sync by mail. The tests change shared
 * singletons: ConfigManager settings, the ServerManager agent list, the notification queue and the
 * sync logger's handlers. The tests that change a setting put it back in a finally block.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.notifications.NotificationBase;
import components.server.agentdata.Agent;
import components.server.configuration.SyncConfig;
import components.server.manager.ConfigManager;
import components.server.manager.QueueManager;
import components.server.manager.LicenseManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.notifications.Notification;
import components.server.notifications.ServerNotificationBase;
import components.server.notifications.SyncWarning;
import components.server.schedulers.tasks.GarbageCollector;
import components.server.schedulers.tasks.RegularlyRestart;
import components.server.schedulers.tasks.SyncCheck;
import components.server.schedulers.tasks.UpstreamPush;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.core.sync.SyncModes;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: the scheduled housekeeping tasks, run as the scheduler runs them. */
class HousekeepingTest {
	/**
	 * Milliseconds in one day. The long type keeps products like daysOld * DAY from overflowing
	 * int.
	 */
	static final long DAY = 86400000L;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Creates the parent folders, then the file or folder, and backdates its modification time by
	 * daysOld days. The assert fails if the path is left over from an earlier run.
	 */
	static File file(String path, int daysOld, boolean dir) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		assertTrue(dir ? f.mkdir() : f.createNewFile());
		f.setLastModified(System.currentTimeMillis() - daysOld * DAY);
		return f;
	}

	/**
	 * Stores a notification marked as sent, with its sent date daysAgo days in the past.
	 */
	static Notification sent(int daysAgo) throws Exception {
		Notification n = new Notification(null);
		n.subject = "t6 sent";
		n.isSend = true;
		n.sentDate = new Timestamp(System.currentTimeMillis() - daysAgo * DAY);
		QueueManager.getInstance().saveNotification(n);
		return n;
	}

	/** Old backup folders (a month), service logs (7 days), agent logs (14 days) and sent notifications go; newer ones stay. */
	@Test
	void garbageCollectorRemovesOnlyOldData() throws Exception {
		String base = ConfigManager.getSystemConfig().getBaseDataPath(), logs = ConfigManager.getSystemConfig().getLogFilesPath();
		int keep = ConfigManager.getNotificationConfig().getKeepNotificationsDays();
		// The ages straddle the limits: 40 days against a month, 8 against 7, and 15 against 14.
		// The kept entries are 20, 6 and 10 days old.
		File[] gone = { file(base + "/db_t6old", 40, true), file(logs + "/scsService_t6old.log", 8, false), file(logs + "/agents/log_t6old", 15, false) };
		File[] kept = { file(base + "/config_t6new", 20, true), file(logs + "/scsService_t6new.log", 6, false), file(logs + "/agents/log_t6new", 10, false) };
		// One notification one day past the keep period and one a day inside it. Only the first
		// may disappear.
		Notification oldSent = sent(keep + 1), newSent = sent(keep - 1);
		assertTrue(new GarbageCollector(null).runTask());
		for (File f : gone) {
			assertFalse(f.exists(), f.toString());
		}
		for (File f : kept) {
			assertTrue(f.exists(), f.toString());
		}
		List<String> ids = new ArrayList<>();
		for (ServerNotificationBase n : StoreManager.getInstance().getSendNotifications()) {
			ids.add(n.notificationId);
		}
		assertFalse(ids.contains(oldSent.notificationId));
		assertTrue(ids.contains(newSent.notificationId));
	}

	static Agent agent(String id, int hoursSinceSync, boolean inactive) {
		Agent a = new Agent(id);
		// Backdates the last upward sync by the given number of hours, at 3600000 ms each. Adding
		// the agent to the live list lets SyncCheck see it.
		a.upSyncTimestamp = new Timestamp(System.currentTimeMillis() - hoursSinceSync * 3600000L);
		a.agentInactive = inactive;
		// as a stored agent is loaded: with no licence key it stays unlicensed
		LicenseManager.getInstance().applyLicense(a);
		ServerManager.getInstance().getAgents().add(a);
		return a;
	}

	/** One warning, once, for an active agent silent longer than the limit; none while the warning is off. */
	@Test
	void syncCheckWarnsSilentAgentsOnce() throws Exception {
		SyncConfig sc = ConfigManager.getSyncConfig();
		// The current settings are saved here and restored in the finally block.
		boolean warn = sc.isWarnAgentNotSyncing();
		int hours = sc.getWarnAgentNotSyncingHours();
		String recipient = sc.getWarnAgentNotSyncingRecipient();
		// Against the 24-hour limit set below, only the active agent that has been silent for 48
		// hours qualifies. The 48-hour agent is inactive and the other synced 1 hour ago.
		Agent silent = agent("t6-silent", 48, false), recent = agent("t6-recent", 1, false), inactive = agent("t6-inactive", 48, true);
		List<NotificationBase> warnings = new ArrayList<>();
		try {
			sc.setWarnAgentNotSyncing(false);
			sc.setWarnAgentNotSyncingHours(24);
			sc.setWarnAgentNotSyncingRecipient("t6warn@localhost");
			// With the warning off, the task reports disabled, and a run marks no agent.
			assertFalse(new SyncCheck(null).isEnabled());
			new SyncCheck(null).runTask();
			assertFalse(silent.syncWarningSend);
			sc.setWarnAgentNotSyncing(true);
			// Two runs: the agent's syncWarningSend flag keeps the second run from queuing another
			// warning.
			for (int i = 0; i < 2; i++) {
				assertTrue(new SyncCheck(null).runTask());
			}
			for (NotificationBase n : QueueManager.getInstance().getNotificationQueue()) {
				// Filtering on the body file name skips notifications queued by anything other
				// than these agents.
				if (n instanceof SyncWarning && n.bodyFile.contains("SyncWarning_t6-")) {
					warnings.add(n);
				}
			}
			assertEquals(1, warnings.size());
			assertTrue(warnings.get(0).bodyFile.contains("SyncWarning_t6-silent_"));
			assertEquals("t6warn@localhost", warnings.get(0).recipients);
			assertTrue(silent.syncWarningSend && !recent.syncWarningSend && !inactive.syncWarningSend);
		} finally {
			sc.setWarnAgentNotSyncing(warn);
			sc.setWarnAgentNotSyncingHours(hours);
			sc.setWarnAgentNotSyncingRecipient(recipient);
			// Removes this test's warnings from the queue and cleans them up, so later tests see
			// an empty share of the queue.
			for (NotificationBase n : warnings) {
				QueueManager.getInstance().queueRemove(n);
				QueueManager.getInstance().clean(n);
			}
			for (Agent a : new Agent[] { silent, recent, inactive }) {
				ServerManager.getInstance().getAgents().remove(a);
			}
			StoreManager.getInstance().deleteAgent(silent);
		}
	}

	/**
	 * Polls about 200 ms (20 tries, 10 ms apart) for a live thread named Shutdown; it returns null
	 * if none appears.
	 */
	static Thread shutdownThread() throws Exception {
		for (int i = 0; i < 20; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("Shutdown") && t.isAlive()) {
					return t;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** The restart is started (a "Shutdown" thread, stopped here) only while the weekly restart is set. */
	@Test
	void regularlyRestartOnlyWhenSet() throws Exception {
		boolean weekly = ConfigManager.getSystemConfig().isWeeklyServiceRestart();
		try {
			ConfigManager.getSystemConfig().setWeeklyServiceRestart(false);
			// The task succeeds even with the restart off; it just starts no thread.
			assertTrue(new RegularlyRestart(null).runTask());
			assertEquals(null, shutdownThread());
			ConfigManager.getSystemConfig().setWeeklyServiceRestart(true);
			assertTrue(new RegularlyRestart(null).runTask());
			Thread t = shutdownThread();
			// If no thread had started, t is null and this line throws. join waits up to 2 seconds
			// for the thread to end after the interrupt.
			t.interrupt();
			t.join(2000);
			assertFalse(t.isAlive());
		} finally {
			ConfigManager.getSystemConfig().setWeeklyServiceRestart(weekly);
		}
	}

	/** An agent in mail sync mode with bidirectional sync gets its push (which stops at its licence), others none; nothing with the interval off. */
	@Test
	void upstreamPushSyncsMailAgents() throws Exception {
		List<String> log = new ArrayList<>();
		// Collects the messages logged on the sync logger, so the test can see how far each push
		// got.
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		SyncConfig sc = ConfigManager.getSyncConfig();
		boolean interval = sc.isSyncIntervalEnabled();
		// The agent is stored and the agents are reloaded before AgentManager is asked for its
		// config handler.
		StoreManager.getInstance().persistAgent(new Agent("t6-push"));
		ServerManager.getInstance().loadAgents(false, false);
		LogManager.logger.getLogSync().addHandler(h);
		try {
			components.core.configuration.SyncConfig agentSync = AgentManager.getInstance().getConfigHandler("t6-push").getSyncConfig();
			agentSync.setSyncBidiEnabled(true);
			// Each row holds the sync mode, the interval setting and whether the push is expected.
			// Mail with the interval off gives no push, HTTPS with it on gives none, and mail with
			// it on gives one.
			for (Object[] c : new Object[][] { { SyncModes.eMail, false, false }, { SyncModes.HTTPS, true, false }, { SyncModes.eMail, true, true } }) {
				agentSync.setSyncMode(((SyncModes) c[0]).getValue());
				sc.setSyncIntervalEnabled((Boolean) c[1]);
				log.clear();
				assertTrue(new UpstreamPush(null).runTask());
				// A push shows up as a log line with the agent id and no valid License, because
				// the test agent has no licence.
				assertEquals(c[2], log.stream().anyMatch(m -> m.contains("t6-push") && m.contains("no valid License")), c[0] + " " + log);
			}
		} finally {
			LogManager.logger.getLogSync().removeHandler(h);
			sc.setSyncIntervalEnabled(interval);
			ServerManager.getInstance().deleteAgent("t6-push", "t6");
		}
	}
}
