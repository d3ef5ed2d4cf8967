/*
 * Tests update checks and installs against stubs/UpdateServer.java, run as a separate Java process
 * that serves zip packages from a temporary folder and logs each request. Before all tests, the
 * configured server, key and JRE update URLs point at that process, and a server-99 package of the
 * running brand is placed in the folder. Afterwards the URLs are restored and the process
 * destroyed. Some tests use the shared TestServer's REST endpoints; others call
 * UpdateUtil.checkUpdate or the UpdateCheck task directly, and stopShutdown interrupts the
 * Shutdown thread that an accepted update starts.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.version.UpdateRequest;
import components.server.configuration.UpdateConfig;
import components.server.manager.ConfigManager;
import components.server.locale.RestLocalizer;
import components.server.locale.ThreadLocalizer;
import components.server.manager.LicenseManager;
import components.server.schedulers.tasks.UpdateCheck;
import components.server.update.UpdateInfo;
import components.server.update.UpdateUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 15: server and key updates against the update server stand-in, the update proxy. */
class UpdateTest {
	/**
	 * Shared by all tests; stubLog receives the process output, which tests read to see which
	 * requests were made.
	 */
	static Process stub;
	static Path packages, stubLog;
	static String[] oldUrls;

	@BeforeAll
	static void startStub() throws Exception {
		TestServer.start();
		packages = Files.createTempDirectory("t6-packages");
		stubLog = Files.createTempFile("t6-update", ".log");
		int port = TestServer.freePort();
		// Run as a source-file program with the port and the package folder as arguments; its
		// output and errors both go to stubLog.
		stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/UpdateServer.java", "" + port, packages.toString())
				.redirectErrorStream(true).redirectOutput(stubLog.toFile()).start();
		// Polls for up to about 20 s (200 × 100 ms) until the log contains the word listening.
		for (int i = 0; i < 200 && !Files.readString(stubLog).contains("listening"); i++) {
			Thread.sleep(100);
		}
		UpdateConfig uc = ConfigManager.getUpdateConfig();
		// The old URLs are kept so stopStub can put the shared config back.
		oldUrls = new String[] { uc.getServerUpdateUrl(), uc.getKeyUpdateUrl(), uc.getJREUpdateUrl() };
		String base = "http://localhost:" + port + "/update/";
		uc.setServerUpdateUrl(base + "server");
		uc.setKeyUpdateUrl(base + "key");
		uc.setJREUpdateUrl(base + "jre");
		// The brand comes from the running build's specification title, so this package passes the
		// brand check.
		String brand = RuntimeUtils.getInstance().getPackage("server.service").specificationTitle;
		// Writes name/content pairs: version 99.0.0 with build 9900, the brand, and an updater.jar
		// entry, which a package needs to be accepted.
		zip(packages.resolve("server-99.zip"), "lib/version.nfo", "version.server=99.0.0\nversion.serverbuildno=9900\n", "lib/brand.nfo", "brand=" + brand, "updater.jar", "x");
	}

	@AfterAll
	static void stopStub() {
		UpdateConfig uc = ConfigManager.getUpdateConfig();
		uc.setServerUpdateUrl(oldUrls[0]);
		uc.setKeyUpdateUrl(oldUrls[1]);
		uc.setJREUpdateUrl(oldUrls[2]);
		stub.destroy();
	}

	/**
	 * Entries alternate between entry name and text content, written as UTF-8.
	 */
	static void zip(Path file, String... entries) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Stops the update hand-over the server starts (a thread "Shutdown" waiting 1 s), so the shared test server keeps running. */
	static boolean stopShutdown() throws Exception {
		// Polls up to 50 times at 10 ms for a live thread named Shutdown and interrupts the first
		// one found; returns false if none appears in that time.
		for (int i = 0; i < 50; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("Shutdown") && t.isAlive()) {
					t.interrupt();
					return true;
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	static JsonNode json(String s) throws Exception {
		return new ObjectMapper().readTree(s);
	}

	@Test
	void checkAndUseServerUpdate() throws Exception {
		HttpClient admin = TestServer.admin();
		JsonNode check = json(TestServer.get(admin, "/json/server/system/checkForServerUpdate"));
		JsonNode update = check.path("data").path(0);
		// The answer must mark the update as both available and usable.
		assertTrue(update.path("updateAvailable").asBoolean() && update.path("updateUseable").asBoolean(), check.toString());
		assertEquals("99.0.0", update.path("updateVersion").asText());
		assertEquals(4, update.path("productType").asInt());
		String res = TestServer.get(admin, "/json/server/system/useServerUpdate?updateRequest=" + URLEncoder.encode(update.toString(), StandardCharsets.UTF_8));
		// The Shutdown thread is stopped before any other check; if it is missing, the response
		// text becomes the failure message.
		assertTrue(stopShutdown(), res);
		assertTrue(res.contains("\"success\":true"), res);
		// The package is unpacked into a folder starting with serverUpdate under temp; the last
		// one in listing order must contain updater.jar.
		File[] unpacked = new File(ConfigManager.getSystemConfig().getTempPath()).listFiles((d, n) -> n.startsWith("serverUpdate"));
		assertTrue(unpacked.length > 0 && new File(unpacked[unpacked.length - 1], "updater.jar").exists());
	}

	/** A JRE update is offered before a server update; a package of another brand, an older version or without updater is refused and removed. */
	@Test
	void jreFirstAndBadPackagesRefused() throws Exception {
		Path jre = packages.resolve("jre-99.zip");
		// A JRE package for this machine's architecture, placed beside server-99.zip; it must be
		// the one offered first.
		zip(jre, "version.nfo", "product.type=98\nproduct.version=99.0.1\nproduct.osname=linux\nproduct.osarch=" + RuntimeUtils.getInstance().osArch, "jreupdater.jar", "x");
		try {
			JsonNode update = json(TestServer.get(TestServer.admin(), "/json/server/system/checkForServerUpdate")).path("data").path(0);
			assertEquals(98, update.path("productType").asInt());
			assertEquals("99.0.1", update.path("updateVersion").asText());
		} finally {
			// Removed in finally, so later tests see only the server package.
			Files.delete(jre);
		}
		String temp = ConfigManager.getSystemConfig().getTempPath(), brand = RuntimeUtils.getInstance().getPackage("server.service").specificationTitle;
		RestLocalizer text = ThreadLocalizer.getRestLocalizer();
		// Counts temp entries before the runs; each refused package must leave that count
		// unchanged, so both the zip and anything unpacked are removed.
		int dirs = new File(temp).list().length;
		// Each row gives the brand, the version, the extra entry name and the expected localized
		// message: a foreign brand, a downgrade to 0.0.1, and readme.txt in place of updater.jar.
		for (String[] c : new String[][] { { "other", "99.0.0", "updater.jar", text.updateWrongBrand }, { brand, "0.0.1", "updater.jar", text.downgradeNotAllowed },
				{ brand, "99.0.0", "readme.txt", text.invalidUpdatePackage } }) {
			zip(Path.of(temp, "t6.zip"), "lib/version.nfo", "version.server=" + c[1], "lib/brand.nfo", "brand=" + c[0], c[2], "x");
			// Calls UpdateUtil directly, with temp as the work folder, the zip path, a null third
			// argument and the server kind.
			Exception e = assertThrows(Exception.class, () -> UpdateUtil.checkUpdate(temp, temp + "/t6.zip", null, "server"));
			assertEquals(c[3], e.getMessage());
			assertEquals(dirs, new File(temp).list().length);
		}
	}

	/** A JRE package newer than the running JRE is taken, an older one refused as a downgrade. */
	@Test
	void newerJreTakenOlderRefused() throws Exception {
		String temp = ConfigManager.getSystemConfig().getTempPath();
		// The nfo text ends at product.version=, so each check appends its version.
		String nfo = "product.type=98\nproduct.osname=linux\nproduct.osarch=" + RuntimeUtils.getInstance().osArch + "\nproduct.version=";
		zip(Path.of(temp, "t16.zip"), "version.nfo", nfo + "1.0.0", "jreupdater.jar", "x");
		Exception e = assertThrows(Exception.class, () -> UpdateUtil.checkUpdate(temp, temp + "/t16.zip", null, "jre"));
		assertEquals(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed, e.getMessage());
		zip(Path.of(temp, "t16.zip"), "version.nfo", nfo + "99.0.1", "jreupdater.jar", "x");
		// 99.0.1 is taken as newer than the running JRE and accepted; its unpacked updatePath is
		// deleted afterwards.
		UpdateInfo info = UpdateUtil.checkUpdate(temp, temp + "/t16.zip", null, "jre");
		assertEquals("99.0.1", info.updateVersion);
		PathUtils.delete(info.updatePath, true);
	}

	/** The licence stand-in refuses: no key update is offered, and a key handed in is not taken. */
	@Test
	void keyUpdateIsRefused() throws Exception {
		HttpClient admin = TestServer.admin();
		String res = TestServer.get(admin, "/json/server/system/checkForKeyUpdate");
		// The check is answered with a refusal instead of an offer.
		assertTrue(res.contains("\"success\":false") && res.contains("refused"), res);
		// The licence count is taken before the request and must be unchanged after the refused
		// key.
		int keys = LicenseManager.getInstance().getServerLicenses().getLicenses().size();
		String req = "{\"productType\":5,\"newProductExtKeys\":[\"T6-NOT-A-KEY\"],\"newSupportKeys\":[]}";
		res = TestServer.get(admin, "/json/server/system/useKeyUpdate?updateRequest=" + URLEncoder.encode(req, StandardCharsets.UTF_8));
		assertTrue(res.contains("\"success\":false") && res.contains("Invalid License Key"), res);
		assertEquals(keys, LicenseManager.getInstance().getServerLicenses().getLicenses().size());
	}

	/** The task asks for keys or fetches a usable server update only when set to; it always asks for booked services. */
	@Test
	void updateCheckTaskFollowsSettings() throws Exception {
		UpdateConfig uc = ConfigManager.getUpdateConfig();
		// Saved so they can be restored in finally, because UpdateConfig is shared.
		boolean server = uc.isAutoServerUpdate(), key = uc.isAutoKeyUpdate();
		try {
			uc.setAutoServerUpdate(false);
			uc.setAutoKeyUpdate(false);
			// Truncating the log before the first run means it shows only requests caused by this
			// test.
			Files.writeString(stubLog, "");
			assertTrue(new UpdateCheck(null).runTask());
			String log = Files.readString(stubLog);
			// With both switches off, the task still asks for agent services but neither checks
			// the version nor fetches keys.
			assertTrue(log.contains("getAgentsServices") && !log.contains("checkVersion") && !log.contains("getKeyUpdate"), log);
			uc.setAutoKeyUpdate(true);
			assertTrue(new UpdateCheck(null).runTask());
			log = Files.readString(stubLog);
			assertTrue(log.contains("getKeyUpdate") && !log.contains("checkVersion"), log);
			uc.setAutoKeyUpdate(false);
			uc.setAutoServerUpdate(true);
			assertTrue(new UpdateCheck(null).runTask());
			// The usable server update is fetched and starts the Shutdown hand-over, which is
			// stopped so the server keeps running.
			assertTrue(stopShutdown());
			assertTrue(Files.readString(stubLog).contains("getVersion"));
		} finally {
			uc.setAutoServerUpdate(server);
			uc.setAutoKeyUpdate(key);
		}
	}

	/** Agents reach the update server through the server's /update proxy on the HTTPS port. */
	@Test
	void updateProxyForwardsToUpdateServer() throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + TestServer.securePort + "/update/server/checkVersion").openConnection();
		// Uses the socket factory from CertificateTest.trustAll and accepts any host name; the
		// test checks forwarding, not the certificate.
		con.setSSLSocketFactory(CertificateTest.trustAll().getSocketFactory());
		con.setHostnameVerifier((h, s) -> true);
		con.setDoOutput(true);
		// Asks as version 98.0.0, below the 99.0.0 package. setDoOutput makes this a POST whose
		// body is the request as Base64 ASCII.
		UpdateRequest req = new UpdateRequest();
		req.productType = 4;
		req.productVersion = "98.0.0";
		try (OutputStream out = con.getOutputStream()) {
			out.write(req.toBase64().getBytes(StandardCharsets.US_ASCII));
		}
		assertEquals(200, con.getResponseCode());
		// The answer is the same request type, Base64 encoded, now marked with an available update
		// and its version.
		UpdateRequest res = UpdateRequest.fromBase64(new String(con.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
		assertTrue(res.updateAvailable);
		assertEquals("99.0.0", res.updateVersion);
	}
}
