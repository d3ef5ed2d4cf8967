/*
 * Drives the server's setup endpoints through an admin client from TestServer and the Multipart
 * helpers: a branding set is uploaded and then read back without login, template archives are
 * loaded and exported, a data store is tested and migrated, and an installer is built against a
 * local download server. All tests share the one running server, so test data carries a T3 prefix.
 * Several tests check that the regular-jobs scheduler is still started after a store operation or
 * a refused request. The installer test redirects downloads through an overridden HTTPS
 * connection, and a static counter shared with the local handler records how often the setup exe
 * is fetched.
 */
package components.server;

import static components.server.Multipart.enc;
import static components.server.Multipart.get;
import static components.server.Multipart.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import components.base.net.HTTPSConnection;
import components.common.store.DataStoreConfig;
import components.core.device.SupplyPart;
import components.core.device.list.SupplyPartList;
import components.server.configuration.NetworkConfig;
import components.server.installer.CreateCustomInstaller;
import components.server.manager.ConfigManager;
import components.server.manager.ScheduleManager;
import components.server.store.ServerStore;

class SetupBrandingStoreTest {

	@Test
	void brandingSetServedAndTemplatesLoadedAndExported() throws Exception {
		HttpClient admin = TestServer.admin();
		// The branding set is expected to land under gui/login/resources relative to the working
		// directory; remembering whether that folder existed lets the finally block remove only
		// what this test created.
		Path resources = Path.of("gui/login/resources");
		boolean existed = Files.exists(resources);
		try {
			// The zip holds a single entry under server/login/images, and the check below reads it
			// back from /login/resources/images, so the server has to map that archive prefix onto
			// the served resources folder.
			JsonNode brand = upload(admin, "/json/server/loadBrandingset", "brand.zip", Multipart.zipBytes("server/login/images/t3-logo.png", "T3PNG"));
			assertTrue(brand.path("success").asBoolean(), brand.toString());
			// An anonymous client, built with a null user, proves the uploaded image is served
			// without a login.
			assertEquals("T3PNG", TestServer.get(TestServer.client(null, null), "/login/resources/images/t3-logo.png"));
		} finally {
			// The file is deleted before its folders because deleteIfExists fails on a non-empty
			// directory; the folders are kept when they existed before the test.
			Files.deleteIfExists(resources.resolve("images/t3-logo.png"));
			if (!existed) {
				Files.deleteIfExists(resources.resolve("images"));
				Files.deleteIfExists(resources);
			}
		}

		// A minimal CSV template with one field A read from source a and a semicolon separator.
		String tpl = "<template separator=\";\"><field name=\"A\" source=\"a\"/></template>";
		// The archive needs a customtpls entry; the refusal case in the third test shows that an
		// archive without one is rejected.
		JsonNode load = upload(admin, "/json/server/loadTemplates", "tpl.zip", Multipart.zipBytes("customtpls/csvFiles/T3List.xml", tpl));
		assertTrue(load.path("success").asBoolean(), load.toString());
		// Export answers only with a file name; Multipart.download then fetches that file's bytes
		// for unpacking.
		String file = get(admin, "/json/server/exportTemplates").path("fileName").asText();
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Multipart.download(admin, file)))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// Entry names are normalised to forward slashes, so the checks hold even if the
				// zip was written with backslash separators.
				names.add(e.getName().replace('\\', '/'));
			}
		}
		// The export contains the uploaded custom template, a copy of it under templates/csvFiles,
		// and the stock import definition SupplyParts.xml.
		assertTrue(names.contains("customtpls/csvFiles/T3List.xml"), names.toString());
		assertTrue(names.contains("templates/csvFiles/T3List.xml"), names.toString());
		assertTrue(names.contains("templates/import/SupplyParts.xml"), names.toString());
	}

	@Test
	void storeTestedAndMigratedToNewStore() throws Exception {
		HttpClient admin = TestServer.admin();
		// Imports one supply part with model T3-M1 into the current store, so the migration has a
		// row to carry over; the record is semicolon-separated and ends in CRLF.
		GlobalSupplyPartsTest.importList(admin, "T3Mig;T3-M1;T3 migrated toner;toner;black;100;M-1;;0;5;false;false\r\n");
		// The first configured store is the source. The target is a deep copy, so changing catalog
		// and path leaves the source node intact for the migrate request.
		ObjectNode source = (ObjectNode) get(admin, "/json/server/system/dataStoreConfigs").path("data").get(0);
		ObjectNode target = source.deepCopy().put("catalog", "t3mig").put("path", TestServer.dataDir + "/t3mig");
		// The exact success text names HSQL Embedded, which ties this check to the embedded store
		// that a fresh data folder gets.
		assertEquals("Database Connection to: \"HSQL Embedded\" successfully tested!",
				get(admin, "/json/server/system/testStoreConfig?storeConfig=" + enc(target.toString())).path("message").asText());
		JsonNode res = get(admin, "/json/server/system/migrateStore?storeConfigSource=" + enc(source.toString()) + "&storeConfigTarget=" + enc(target.toString()));
		assertTrue(res.path("success").asBoolean(), res.toString());

		// Opens the migrated database directly, outside the server, to prove the rows were written
		// under the target catalog and path.
		ServerStore store = new ServerStore(Multipart.JSON.treeToValue(target, DataStoreConfig.class));
		store.openDatabase();
		SupplyPartList parts = new SupplyPartList();
		// Loads with null filters and zero paging arguments; the check below only asks that T3-M1
		// appear among the results.
		store.loadGlobalSupplyParts(parts, null, null, 0, 0);
		// Closed before the assertions, so a failing check does not leave this second database
		// handle open.
		store.closeDatabase();
		assertTrue(parts.stream().map((SupplyPart p) -> p.model).anyMatch("T3-M1"::equals));
		// The server's own parts listing still reports exactly one T3-M1 after the migration.
		assertEquals(1, GlobalSupplyPartsTest.parts(admin, "T3-M1").path("total").asInt());
		// Migration must leave the regular jobs running.
		assertTrue(ScheduleManager.getInstance().getRegularyJobs().isStarted());
	}

	@Test
	void refusedSetupExportMigrationAndTemplatesKeepSchedulersRunning() throws Exception {
		HttpClient admin = TestServer.admin();
		// Refused requests answer with a message instead of an error status, and must not stop the
		// schedulers either.
		assertEquals("Missing required Parameters: agentId", get(admin, "/json/server/agentSetup").path("message").asText());
		assertEquals("Unknown AgentId: t3-none", get(admin, "/json/server/system/agentStoreHSQL?agentId=t3-none").path("message").asText());
		assertTrue(ScheduleManager.getInstance().getRegularyJobs().isStarted());

		ObjectNode source = (ObjectNode) get(admin, "/json/server/system/dataStoreConfigs").path("data").get(0);
		// /dev/null is a device file and cannot hold a directory, so a store path below it can
		// never be created.
		ObjectNode bad = source.deepCopy().put("catalog", "t3bad").put("path", "/dev/null/t3bad");
		assertFalse(get(admin, "/json/server/system/testStoreConfig?storeConfig=" + enc(bad.toString())).path("success").asBoolean());
		JsonNode res = get(admin, "/json/server/system/migrateStore?storeConfigSource=" + enc(source.toString()) + "&storeConfigTarget=" + enc(bad.toString()));
		// The failed migration reports success false; the scheduler check below runs after this
		// failure.
		assertFalse(res.path("success").asBoolean());
		assertTrue(ScheduleManager.getInstance().getRegularyJobs().isStarted());

		// An archive without any customtpls entry is refused with a message that names the missing
		// path.
		JsonNode tpl = upload(admin, "/json/server/loadTemplates", "tpl.zip", Multipart.zipBytes("other/x.xml", "<x/>"));
		assertEquals("Path /customtpls not found in template archive.", tpl.path("message").asText());
	}

	/** The installer's download server on this machine: the nfo given, the setup exe counted. */
	static String nfo;
	/**
	 * Counts requests for paths ending in .exe, so the test can prove the setup file is fetched
	 * once across repeated runs.
	 */
	static final AtomicInteger exeLoads = new AtomicInteger();

	/**
	 * Sends every installer download to the local HttpServer by prefixing the requested URL with
	 * localhost and the port; the URL passed in is used as a path below the root.
	 */
	static class LocalInstaller extends CreateCustomInstaller {
		final int port;

		LocalInstaller(int port) {
			// A null network config is passed because the overridden getHTTPSConnection ignores
			// its argument.
			super(null);
			this.port = port;
		}

		@Override
		protected HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig) {
			return new HTTPSConnection() {
				@Override
				public void sendGet(String url, String productId, String login, String password) throws IOException {
					super.sendGet("http://localhost:" + port + "/" + url, productId, login, password);
				}
			};
		}

		String build(String dir) throws Exception {
			// Passes dir for both leading folder arguments and places T3Setup.exe, configset.scp
			// and setup.inf inside it.
			return buildInstaller(dir, dir, dir + "/T3Setup.exe", dir + "/configset.scp", dir + "/setup.inf", "T3Setup");
		}
	}

	@Test
	void installerDownloadedOnceRejectsForeignPathsAndBuildsSfx() throws Exception {
		TestServer.start();
		String dir = ConfigManager.getSystemConfig().getInstallerPath();
		Files.createDirectories(Path.of(dir));
		// freePort supplies a free port number for the HttpServer to bind; a backlog of 0 takes
		// the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", TestServer.freePort()), 0);
		http.createContext("/", ex -> {
			// Paths ending in .exe get the body T3EXE and are counted. Every other path gets the
			// current nfo text, read at request time, so later changes to nfo take effect.
			boolean exe = ex.getRequestURI().getPath().endsWith(".exe");
			byte[] body = (exe ? "T3EXE" : nfo).getBytes(StandardCharsets.UTF_8);
			if (exe) {
				exeLoads.incrementAndGet();
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			LocalInstaller installer = new LocalInstaller(http.getAddress().getPort());
			// product.filesize=5 equals the byte length of the T3EXE body the handler serves.
			nfo = "product.buildno=100\nproduct.package=T3Setup\nproduct.filesize=5\nproduct.releasedate=01.12.2026\n";
			// Two runs: the first downloads the exe and the second must reuse it, which the
			// counter value of 1 below confirms.
			for (int i = 0; i < 2; i++) {
				// the download runs; the agent's config export needs an agent, which needs a licence
				assertTrue(assertThrows(Exception.class, () -> installer.createCustomInstaller("t3-none")).getMessage().contains("t3-none"));
			}
			assertEquals("T3EXE", Files.readString(Path.of(dir, "T3Setup.exe")));
			assertEquals(1, exeLoads.get());
			// Rewriting the package name to a parent-relative path must be refused with an
			// IOException that names the resulting exe.
			nfo = nfo.replace("=T3Setup", "=../T3Evil");
			assertEquals("Invalid package name: ../T3Evil.exe", assertThrows(IOException.class, () -> installer.createCustomInstaller("t3-none")).getMessage());

			// Short text files stand for the parts the self-extracting build concatenates, so the
			// start of the built file can be read back as text.
			for (String[] f : new String[][] { { "7zsd.sfx", "SFX" }, { "config.txt", "CFG" }, { "setup.inf", "INF" }, { "configset.scp", "SCP" } }) {
				Files.writeString(Path.of(dir, f[0]), f[1]);
			}
			byte[] exe = Files.readAllBytes(Path.of(installer.build(dir)));
			// The built exe begins with the sfx module, then the config text, then the 7z
			// signature's leading characters, in that order.
			assertEquals("SFXCFG7z", new String(exe, 0, 8, StandardCharsets.ISO_8859_1));
		} finally {
			// Stopping with a delay of 0 frees the port at once, also when an assertion has
			// failed.
			http.stop(0);
		}
	}
}
