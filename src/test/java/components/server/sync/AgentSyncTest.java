/*
 * Exercises the server's /sync endpoints, its data archive parsing and its mail intake from the
 * side of an agent whose registration is refused, by checking HTTP status codes, the licence
 * counter and that the server still knows no agent of that id. The sync helper sends one raw
 * request to the test server, and archive builds an upload file the way an agent names and packs
 * it. Tests that change shared server settings (auto registration, sync login, mail store,
 * shutdown lock) first save the old value and restore it in a finally block, so later tests see
 * the server as before. The licence counter is read before the calls and compared as a difference,
 * not as an absolute number.
 */
package components.server.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.sync.AgentSyncData;
import components.agent.sync.SyncException;
import components.base.mapper.XMLMapper;
import components.base.utils.ZipUtils;
import components.common.mail.store.MailStoreProperties;
import components.server.TestServer;
import components.server.manager.ConfigManager;
import components.server.manager.LicenseManager;
import components.server.manager.LockManager;
import components.server.manager.ServerManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;

/** An agent's calls on /sync, for an agent that the missing licence keeps from being registered. */
class AgentSyncTest {
	/**
	 * Agent id used in every test; several tests assert afterwards that ServerManager.getAgent
	 * still returns null for it.
	 */
	static final String AGENT = "t4-sync-agent";

	/**
	 * Starts the test server before every request, so any test may call this first. Headers come
	 * as alternating name and value pairs; the response body is read fully as bytes.
	 */
	static HttpResponse<byte[]> sync(String method, String path, byte[] body, String... headers) throws Exception {
		TestServer.start();
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/sync" + path));
		if (headers.length > 0) {
			b.headers(headers);
		}
		// A null body becomes an empty body, which the GET calls below rely on.
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The data archive an agent uploads: agentdata_<time>.scd, a zip of agentdata_<time>.xml, crypted with key if given. */
	static Path archive(String prefix, SecretKey key) throws Exception {
		AgentSyncData data = new AgentSyncData();
		data.agentId = AGENT;
		data.syncId = "t4-sync-id";
		data.syncTimestamp = new Timestamp(System.currentTimeMillis());
		data.agentVersion = "2.1.6";
		data.syncRequiredVersion = "2.1.6";
		// Base name is the prefix followed by the 17-digit yyyyMMddHHmmssSSS time; the xml inside
		// the zip and the .scd archive share it.
		String name = prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		Path dir = Files.createTempDirectory("t4data");
		// The second argument is true only for prefixes that contain "_3_", which is what the
		// crypted case in dataArchiveParsesPlainAndCryptedAndStaysInItsFolder passes.
		data.saveList(dir + "/" + name + ".xml", prefix.contains("_3_"));
		// The archive goes into its own temporary directory, not into dir, so zipping dir cannot
		// pick up the archive file itself.
		Path archive = Files.createTempDirectory("t4arch").resolve(name + ".scd");
		if (key == null) {
			ZipUtils.zipDir(archive.toString(), dir.toString());
		} else {
			ZipUtils.zipDir(archive.toString(), dir.toString(), key);
		}
		return archive;
	}

	@Test
	void agentSyncStopsAtTheLicence() throws Exception {
		// an unknown agent is registered on its first sync only while a licence is free
		boolean auto = ConfigManager.getRegistrationConfig().isAllowAgentAutoRegistration();
		// With auto registration switched on, the licence is what refuses the agent, and the
		// counter below shows it.
		ConfigManager.getRegistrationConfig().setAllowAgentAutoRegistration(true);
		int missing = LicenseManager.getInstance().getMissingLicenses();
		try {
			assertEquals(406, sync("GET", "/requestSync", null, "AgentId", AGENT).statusCode());
			Path archive = archive("agentdata_", null);
			assertEquals(406, sync("POST", "/pushSync", Files.readAllBytes(archive), "AgentId", AGENT, "ArchiveName",
					archive.getFileName().toString(), "RemainingRetries", "3").statusCode());
			// Each of the two refused calls adds one missing licence: with 5 missing before, 7 are
			// expected after.
			assertEquals(missing + 2, LicenseManager.getInstance().getMissingLicenses());
			assertNull(ServerManager.getInstance().getAgent(AGENT));
		} finally {
			ConfigManager.getRegistrationConfig().setAllowAgentAutoRegistration(auto);
		}
	}

	@Test
	void requestsNeedAgentIdArchiveNameSyncLoginAndNoShutDown() throws Exception {
		// No AgentId header gives 400; pushSync without ArchiveName gives 400 as well.
		assertEquals(400, sync("GET", "/requestSync", null).statusCode());
		assertEquals(400, sync("POST", "/pushSync", new byte[1], "AgentId", AGENT).statusCode());
		// For an agent without results, both result calls answer 404.
		assertEquals(404, sync("GET", "/getUpSyncResult", null, "AgentId", AGENT).statusCode());
		assertEquals(404, sync("GET", "/getDownSyncResult", null, "AgentId", AGENT).statusCode());
		String user = ConfigManager.getSyncConfig().getSyncServerLoginName(), pwd = ConfigManager.getSyncConfig().getSyncServerLoginPasswd();
		// Values with a space, so the requests below must send them URL-encoded: both "t4+sync"
		// and "t4%20pwd" decode to these values.
		ConfigManager.getSyncConfig().setSyncServerLoginName("t4 sync");
		ConfigManager.getSyncConfig().setSyncServerLoginPasswd("t4 pwd");
		try {
			assertEquals(403, sync("GET", "/requestSync", null, "AgentId", AGENT).statusCode());
			assertEquals(403, sync("GET", "/requestSync", null, "AgentId", AGENT, "SyncUser", "t4+sync", "syncPwd", "wrong").statusCode());
			// The login check also covers result calls, before any job id is looked at.
			assertEquals(403, sync("GET", "/getDownSyncResult", null, "AgentId", AGENT, "syncJobId", "1").statusCode());
			// URL-encoded credentials pass on to the agent check
			assertEquals(406, sync("GET", "/requestSync", null, "AgentId", AGENT, "SyncUser", "t4+sync", "syncPwd", "t4%20pwd").statusCode());
		} finally {
			// Restored in finally so that later tests run without a sync login.
			ConfigManager.getSyncConfig().setSyncServerLoginName(user);
			ConfigManager.getSyncConfig().setSyncServerLoginPasswd(pwd);
		}
		// While the shutdown lock is held, even getTime answers 500.
		LockManager.getInstance().getShutDownLock();
		try {
			assertEquals(500, sync("GET", "/getTime", null).statusCode());
			assertEquals(500, sync("POST", "/pushSync", new byte[1], "AgentId", AGENT, "ArchiveName", "agentdata_1.scd").statusCode());
		} finally {
			// Released in finally; otherwise the server would keep refusing every sync call in
			// later tests.
			LockManager.getInstance().releaseShutDownLock();
		}
	}

	@Test
	void uploadsOfAnUnknownAgentAreRefused() throws Exception {
		String boundary = "t4boundary";
		// Multipart body built by hand: one part named notification with an xml file holding the
		// agent id, closed by the boundary followed by "--".
		byte[] form = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"notification\"; filename=\"n.xml\"\r\n\r\n"
				+ "<notification><agentId>" + AGENT + "</agentId></notification>\r\n--" + boundary + "--\r\n").getBytes();
		String type = "multipart/form-data; boundary=" + boundary;
		// The message argument names the failing path when one of the three uploads does not give
		// 406.
		for (String path : new String[] { "/pushNotification", "/pushTicket", "/pushAmq" }) {
			assertEquals(406, sync("POST", path, form, "AgentId", AGENT, "Content-Type", type).statusCode(), path);
		}
		assertEquals(406, sync("GET", "/getDBRescuePackage", null, "AgentId", AGENT).statusCode());
		SyncException ex = new SyncException();
		ex.agentId = AGENT;
		ex.message = "t4 failed";
		ex.downSyncTimestamp = new Timestamp(System.currentTimeMillis());
		// An exception report from the unknown agent is still answered with 200, yet the next line
		// shows it does not register the agent.
		assertEquals(200, sync("POST", "/syncException", XMLMapper.toXML(ex).getBytes(), "AgentId", AGENT).statusCode());
		assertNull(ServerManager.getInstance().getAgent(AGENT));
	}

	@Test
	void dataArchiveParsesPlainAndCryptedAndStaysInItsFolder() throws Exception {
		TestServer.start();
		String work = ConfigManager.getSystemConfig().getTempPath();
		Path plain = archive("agentdata_", null);
		// Overload reading the archive from a folder and file name; 1 is a number passed through
		// and null means no key for a plain zip.
		AgentSyncData data = ServerSyncHandler.parseDataArchive(plain.getParent().toString(), plain.getFileName().toString(), AGENT, 1, null);
		assertEquals("t4-sync-id", data.syncId);
		// dataPath must name an existing directory, so the archive was unpacked.
		assertTrue(Files.isDirectory(Path.of(data.dataPath)));
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		Path crypted = archive("agentdata_3_", key);
		try (FileInputStream in = new FileInputStream(crypted.toFile())) {
			// Overload reading from a stream into the server's temp path; the same AES key that
			// crypted the zip must be passed.
			data = ServerSyncHandler.parseDataArchive(work, crypted.getFileName().toString(), in, AGENT, 2, key);
		}
		assertEquals(AGENT, data.agentId);
		assertTrue(data.crypted);
		// An archive name that climbs out of the work folder with "../" must be refused with
		// IOException.
		assertThrows(IOException.class, () -> ServerSyncHandler.parseDataArchive(work, "../agentdata_1.scd",
				new FileInputStream(plain.toFile()), AGENT, 3, null));
	}

	@Test
	void syncMailIsReadAndItsAgentStopsAtTheLicence() throws Exception {
		TestServer.start();
		// IMAP server on a free local port, so the test does not clash with one already running.
		GreenMail imap = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		imap.start();
		MailStoreProperties store = ConfigManager.getSyncConfig().getMailStoreConfig();
		boolean auto = ConfigManager.getRegistrationConfig().isAllowAgentAutoRegistration();
		try {
			MimeMessage mail = new MimeMessage(Session.getInstance(new java.util.Properties()));
			mail.setFrom("agent@t4.test");
			// Subject is the configured sync subject, a space, then the agent id.
			mail.setSubject(ConfigManager.getSyncConfig().getSyncMailSubject() + " " + AGENT);
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(archive("agentdata_", null).toFile());
			mail.setContent(new MimeMultipart(part));
			// setUser creates the mailbox that the server then logs into with the same user name
			// and password.
			imap.setUser("sync@t4.test", "t4sync", "t4pwd").deliver(mail);
			// Points the sync mail store at this IMAP server's port and user.
			ConfigManager.getSyncConfig().setMailStoreConfig(new ObjectMapper().readValue("{\"mailStoreType\":4,\"mailStoreServer\":\"127.0.0.1\","
					+ "\"mailStorePort\":" + imap.getImap().getPort() + ",\"mailStoreUser\":\"t4sync\",\"mailStorePasswd\":\"t4pwd\"}", MailStoreProperties.class));
			ConfigManager.getRegistrationConfig().setAllowAgentAutoRegistration(true);
			int missing = LicenseManager.getInstance().getMissingLicenses();
			// The admin call makes the server read the mailbox now instead of waiting.
			String res = TestServer.get(TestServer.admin(), "/json/agents/checkNewAgentData");
			assertTrue(res.contains("\"success\":true"), res);
			// the agent id was read from the subject and its registration refused for want of a licence
			assertEquals(missing + 1, LicenseManager.getInstance().getMissingLicenses());
			assertNull(ServerManager.getInstance().getAgent(AGENT));
			// GreenMail reports one received message, the one delivered above.
			assertEquals(1, imap.getReceivedMessages().length);
		} finally {
			// Restores both settings and stops the IMAP server even when an assertion fails.
			ConfigManager.getRegistrationConfig().setAllowAgentAutoRegistration(auto);
			ConfigManager.getSyncConfig().setMailStoreConfig(store);
			imap.stop();
		}
	}
}
