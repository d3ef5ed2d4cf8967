/*
 * Drives the server's backup features against the running TestServer, through its JSON routes and
 * through the scheduler task. runBackup writes dated zip archives into a temporary target folder
 * and prunes older ones. A PUT of the stored backup config enables and schedules AutoBackup. The
 * full backup archive is built and then fetched. The chat hook posts its card to a local HTTP
 * listener. backupConfig reads the stored config and can point it at a fresh temp folder with a
 * retention of two, so each test writes into its own directory. The auto-backup test puts the
 * previous config back in a finally block.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import components.base.google.ChatHook;
import components.common.backup.BackupIntervalEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.server.manager.ConfigManager;
import components.server.schedulers.RegularyJobs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 7: backups run from /json/server, by the AutoBackup task, the full backup and the chat hook card. */
class BackupTest {
	static final ObjectMapper M = new ObjectMapper();

	/**
	 * Takes element 0 of the data array that the GET returns. With a target, it sets the path as a
	 * file URI and sets backupsToKeep to 2, then returns the same node so callers can chain more
	 * put calls. With null, the config comes back as stored and serves as the value to restore
	 * later.
	 */
	static ObjectNode backupConfig(HttpClient c, Path target) throws Exception {
		ObjectNode cfg = (ObjectNode) M.readTree(TestServer.get(c, "/json/server/system/backupConfig")).at("/data/0");
		return target == null ? cfg : cfg.put("backupUncPath", target.toUri().toString()).put("backupsToKeep", 2);
	}

	/**
	 * Sorting gives the joined listing a fixed order, so one pattern can match it. The folder must
	 * exist, because File.list returns null otherwise and the sort would throw.
	 */
	static String[] names(Path dir) {
		String[] n = dir.toFile().list();
		Arrays.sort(n);
		return n;
	}

	@Test
	void runBackupWritesArchivesAndKeepsTheNewest() throws Exception {
		HttpClient admin = TestServer.admin();
		// Seeds two dated archives and one undated archive. The expected listing below keeps the
		// newer dated one and the undated one and drops the older dated one.
		Path target = Files.createTempDirectory("t2-backup");
		for (String old : new String[] { "serverConfig_20200101_000000.zip", "serverConfig_20200102_000000.zip", "serverConfig_old.zip" })
			Files.writeString(target.resolve(old), "old");
		// The config travels URL-encoded in a query parameter. With backupAgents false, the
		// expected listing holds only serverConfig, serverDB and serverNotifications archives.
		String cfg = URLEncoder.encode(backupConfig(admin, target).put("backupAgents", false).toString(), StandardCharsets.UTF_8);
		JsonNode r = M.readTree(TestServer.get(admin, "/json/server/system/runBackup?backupConfig=" + cfg));
		assertTrue(r.get("success").asBoolean(), r.toString());
		String list = String.join(",", names(target));
		// Sorted, the new archives sit after the seeded 20200102 file but before
		// serverConfig_old.zip, because a digit sorts before a letter. serverConfig_20200101 must
		// be gone.
		assertTrue(list.matches("serverConfig_20200102_000000.zip,serverConfig_\\d{8}_\\d{6}.zip,serverConfig_old.zip,serverDB_\\d{8}_\\d{6}.zip,serverNotifications_\\d{8}_\\d{6}.zip"), list);
		// The 2020 prefix excludes the seeded dated files, which leaves the archive written by
		// this run.
		File config = target.toFile().listFiles((d, n) -> n.matches("serverConfig_2\\d+_\\d+.zip") && !n.startsWith("serverConfig_2020"))[0];
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(config)) {
			assertTrue(z.getEntry("config/BackupConfig.xml") != null);
		}
		// An sftp target is refused outright, with a message rather than a partial backup.
		cfg = URLEncoder.encode(backupConfig(admin, target).put("backupUncPath", "sftp://localhost/t2").toString(), StandardCharsets.UTF_8);
		r = M.readTree(TestServer.get(admin, "/json/server/system/runBackup?backupConfig=" + cfg));
		assertFalse(r.get("success").asBoolean());
		assertTrue(r.get("message").asText().startsWith("Unsupported backup target"), r.toString());
	}

	@Test
	void autoBackupTaskRunsWithTheStoredConfig() throws Exception {
		HttpClient admin = TestServer.admin();
		ObjectNode old = backupConfig(admin, null);
		Path target = Files.createTempDirectory("t2-auto");
		// With a daily interval, the task is expected to run at hour 20 only, with an interval of
		// 1.
		ObjectNode cfg = backupConfig(admin, target).put("backupInterval", BackupIntervalEnum.daily.getValue()).put("backupAgents", false);
		try {
			// The PUT body wraps the config in a data array, the same shape the GET returns.
			TestServer.send(admin, "PUT", "/json/server/system/backupConfig", "{\"data\":[" + cfg + "]}", "application/json");
			assertTrue(RegularyJobs.autoBackup.isEnabled());
			TaskIntervalConfig when = RegularyJobs.autoBackup.getTaskIntervalConfig();
			assertTrue(when.runHours[20] && !when.runHours[0] && when.interval == 1);
			// runTask is called directly instead of waiting for the scheduler. The empty target
			// must then hold exactly the three server archives.
			assertTrue(RegularyJobs.autoBackup.runTask());
			assertEquals(3, names(target).length, String.join(",", names(target)));
			// After the run, the configured temp folder must hold no backupdata leftovers.
			assertEquals(0, new File(ConfigManager.getSystemConfig().getTempPath()).list((d, n) -> n.startsWith("backupdata")).length);
		} finally {
			TestServer.send(admin, "PUT", "/json/server/system/backupConfig", "{\"data\":[" + old + "]}", "application/json");
		}
	}

	@Test
	void fullBackupIsBuiltThenFetchedOnce() throws Exception {
		HttpClient admin = TestServer.admin();
		// the archive is there only when tar ran
		TestServer.get(admin, "/json/server/buildFullBackup");
		// download prefixes /json/server to the path. The first two bytes checked below are the
		// gzip header.
		byte[] tgz = DiagnosticsTest.download(admin, "/getFullBackup").body();
		assertEquals(0x1f, tgz[0]);
		assertEquals((byte) 0x8b, tgz[1]);
		// A second fetch fails, because the archive is handed out only once.
		assertFalse(M.readTree(TestServer.get(admin, "/json/server/getFullBackup")).get("success").asBoolean());
	}

	@Test
	void chatHookPostsTheFailureCard() throws Exception {
		// A capacity-one queue carries the request body from the server's handler thread. If no
		// post arrives within 5 seconds, poll returns null and parsing fails.
		BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
		HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", TestServer.freePort()), 0);
		hook.createContext("/hook", ex -> {
			got.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 answers with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		hook.start();
		try {
			new ChatHook().sendErrorCardServer("Serverbackup fehlgeschlagen", "disk <full>", "stack", "1234 - T2 Dealer", "srv-1",
					"http://localhost:" + hook.getAddress().getPort() + "/hook");
			JsonNode card = M.readTree(got.poll(5, TimeUnit.SECONDS)).at("/cardsV2/0/card");
			assertEquals("Serverbackup fehlgeschlagen", card.at("/header/title").asText());
			assertEquals("1234 - T2 Dealer / Server: srv-1", card.at("/header/subtitle").asText());
			// The message arrives bold and HTML-escaped, so the angle brackets in the input become
			// entities.
			assertEquals("<b>disk &lt;full&gt;</b>", card.at("/sections/0/widgets/0/textParagraph/text").asText());
		} finally {
			hook.stop(0);
		}
	}
}
