/*
 * Checks server start-up and login end to end over HTTP and HTTPS: config files written at start,
 * TLS time sync, digest login and logout, a second login step by mail or SMS code, secure
 * redirect, the QR session image and logins limited to assigned agents. Each login step is posted
 * as a form, with the password HMAC-MD5-digested against a nonce from /login/digest. The Location
 * header of the response tells success from failure. Test users are appended to the first client's
 * logins through the contacts API and deleted in finally blocks, which also restore the changed
 * SMTP config, SMS gateway property and redirect setting.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.base.cipher.Utils;
import components.server.backend.ServerBackendService;
import components.server.manager.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class StartAndLoginTest {
	static final ObjectMapper M = new ObjectMapper();

	/** Adds a login to the dealer's client through PUT /json/server/contacts/client; returns its userId. */
	static String addLogin(HttpClient admin, String login) throws Exception {
		return addLogin(TestServer.port, admin, login);
	}

	/**
	 * Fetches the client list, appends the login JSON to the first client's logins array and PUTs
	 * that whole client record back. The server assigns the userId, so the method finds the new
	 * login by userLogin in the response and fails the test when no login matches.
	 */
	static String addLogin(int port, HttpClient admin, String login) throws Exception {
		ObjectNode client = (ObjectNode) M.readTree(TestServer.send(port, admin, "GET", "/json/server/contacts/client", null, null).body()).get("data").get(0);
		ObjectNode l = (ObjectNode) M.readTree(login);
		((ArrayNode) client.get("logins")).add(l);
		String res = TestServer.send(port, admin, "PUT", "/json/server/contacts/client", "{\"data\":[" + client + "]}", "application/json").body();
		assertTrue(res.contains("\"success\":true"), res);
		for (var n : M.readTree(res).get("data").get(0).get("logins")) {
			if (n.get("userLogin").asText().equals(l.get("userLogin").asText())) {
				return n.get("userId").asText();
			}
		}
		throw new AssertionError("login not kept: " + res);
	}

	/**
	 * The response is not checked, so a failed cleanup does not fail the test.
	 */
	static void deleteLogin(HttpClient admin, String userId) throws Exception {
		TestServer.send(admin, "DELETE", "/json/server/contacts/logins", "{\"data\":[{\"userId\":\"" + userId + "\"}]}", "application/json");
	}

	/** An HTTPS client that trusts only the server's own root certificate. */
	static HttpClient tlsClient() throws Exception {
		// Builds an empty PKCS12 store (loaded with nulls) that holds only serverCA.cer from the
		// server's cert folder, so a TLS handshake succeeds only when the server's chain leads to
		// that root.
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		try (FileInputStream in = new FileInputStream(ConfigManager.getSystemConfig().getCertPath() + "/serverCA.cer")) {
			ts.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// The JDK client keeps hostname checking on, so the server certificate must also match
		// localhost.
		return HttpClient.newBuilder().sslContext(ctx).build();
	}

	/**
	 * Returns -1 when the request throws, so callers can assert on a status code where an
	 * exception would otherwise end the test.
	 */
	static int status(HttpClient c, String path) {
		try {
			return TestServer.send(c, "GET", path, null, null).statusCode();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	void startWritesConfigsAndServesHttpsSync() throws Exception {
		HttpClient admin = TestServer.admin();
		Path conf = Path.of(ConfigManager.getSystemConfig().getConfigPath());
		// A first start leaves NetworkConfig.xml and SmtpConfig.xml in the config folder, and the
		// SMTP config starts at port 25.
		assertTrue(Files.isRegularFile(conf.resolve("NetworkConfig.xml")) && Files.isRegularFile(conf.resolve("SmtpConfig.xml")));
		assertTrue(TestServer.get(admin, "/json/server/system/smtpConfig").contains("\"smtpPort\":25"));
		// Any entry in db shows that the store was created under the temporary data folder; the
		// stream is closed because Files.list holds a directory handle.
		try (var db = Files.list(TestServer.dataDir.resolve("db"))) {
			assertTrue(db.findAny().isPresent());
		}
		// The sync endpoint answers over TLS on the secure port with the text TimeSync and a
		// serverTime header.
		HttpResponse<String> sync = tlsClient().send(HttpRequest.newBuilder(URI.create("https://localhost:" + TestServer.securePort + "/sync/getTime")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals("TimeSync", sync.body().trim());
		assertTrue(sync.headers().firstValue("serverTime").isPresent());
	}

	@Test
	void adminLogsInWithDigestAndOut() throws Exception {
		HttpClient anonymous = TestServer.client(null, null);
		// Without a session, JSON requests get 401, while the login page stays open and carries
		// the j_security_check form.
		assertEquals(401, TestServer.send(anonymous, "GET", "/json/server/serverInfo", null, null).statusCode());
		assertTrue(TestServer.get(anonymous, "/login/").contains("j_security_check"));
		HttpClient admin = TestServer.admin();
		String login = TestServer.get(admin, "/json/backend/login");
		// The login info names the admin and reports an empty userPassword.
		assertTrue(login.contains("\"userLogin\":\"admin\"") && login.contains("\"userPassword\":\"\""), login);
		// client throws IllegalStateException when login does not redirect away from /login/, both
		// for a wrong password and for an unknown user.
		assertThrows(IllegalStateException.class, () -> TestServer.client("admin", "wrong"));
		assertThrows(IllegalStateException.class, () -> TestServer.client("t1nobody", "simple"));
		// the session's temp folder goes with the session
		Path temp = Path.of(ConfigManager.getSystemConfig().getTempPath(), "session_" + sessionId(admin));
		assertTrue(Files.isDirectory(temp));
		TestServer.get(admin, "/json/backend/logout");
		// After logout, the same cookie jar gets 401, so the server has ended the session and not
		// just the client.
		assertEquals(401, status(admin, "/json/backend/login"));
		assertTrue(!Files.exists(temp));
	}

	/**
	 * Posts a form and returns only the Location header, or an empty string without one; the login
	 * flow signals each outcome by where it redirects.
	 */
	static String form(HttpClient c, String path, String form) throws Exception {
		return TestServer.send(c, "POST", path, form, "application/x-www-form-urlencoded").headers().firstValue("Location").orElse("");
	}

	/**
	 * First login step. It fetches a nonce with the same client, so the nonce belongs to that
	 * session, and sends the password's HMAC-MD5 digest with it. Unlike TestServer.client, the
	 * user name is not URL-encoded.
	 */
	static String step1(HttpClient c, String user, String pwd) throws Exception {
		return form(c, "/j_security_check", "j_username=" + user + "&j_password=" + Utils.hmacDigest(pwd, TestServer.get(c, "/login/digest"), "HmacMD5"));
	}

	/**
	 * Replaces the whole SMTP config with the given node; callers pass modified copies of the
	 * saved config and put the saved one back in finally.
	 */
	static void smtp(HttpClient admin, ObjectNode config) throws Exception {
		TestServer.send(admin, "PUT", "/json/server/system/smtpConfig", "{\"data\":[" + config + "]}", "application/json");
	}

	@Test
	void secondStepByMailCode() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
		mail.start();
		HttpClient admin = TestServer.admin();
		// The current SMTP settings are kept so they can be restored, because every test shares
		// this config.
		ObjectNode saved = (ObjectNode) M.readTree(TestServer.get(admin, "/json/server/system/smtpConfig")).get("data").get(0);
		String id = null;
		try {
			// This login, with loginType 1 and a mail passwordTarget, has to pass a second step
			// with a mailed code.
			id = addLogin(admin, "{\"userLogin\":\"t1mail\",\"userPassword\":\"t1-pw\",\"loginType\":1,\"passwordTarget\":\"t1mail@localhost\",\"monitorDevices\":true}");
			HttpClient user = TestServer.client(null, null);
			// no mail server: refused at once
			smtp(admin, saved.deepCopy().put("smtpServer", "127.0.0.1").put("smtpPort", TestServer.freePort()));
			assertTrue(step1(user, "t1mail", "t1-pw").endsWith("/login/?error=1"));
			smtp(admin, saved.deepCopy().put("smtpServer", "127.0.0.1").put("smtpPort", mail.getSmtp().getPort()));
			assertTrue(step1(user, "t1mail", "t1-pw").endsWith("/login/?step=2"));
			// Step 1 alone does not log the session in.
			assertEquals(401, status(user, "/json/backend/login"));
			// three wrong codes drop the code
			for (int i = 1; i <= 3; i++) {
				// Attempts 1 and 2 return to step 2 with an error; the third no longer does,
				// because the code has been dropped.
				assertEquals(i < 3, form(user, "/j_security_check2", "j_password2=wrong").endsWith("?step=2&error=1"));
			}
			assertTrue(mail.waitForIncomingEmail(20000, 1));
			// The code mailed before the three failures is now rejected and sends the user back to
			// the first step.
			assertTrue(form(user, "/j_security_check2", "j_password2=" + code(mail, 0)).endsWith("/login/?error=1"));
			assertTrue(step1(user, "t1mail", "t1-pw").endsWith("/login/?step=2"));
			// A fresh step 1 mails a second code, which arrives as message index 1 at the login's
			// passwordTarget.
			assertTrue(mail.waitForIncomingEmail(20000, 2));
			assertEquals("t1mail@localhost", mail.getReceivedMessages()[1].getAllRecipients()[0].toString());
			// A valid code redirects outside /login/, and the session then belongs to t1mail.
			assertTrue(!form(user, "/j_security_check2", "j_password2=" + code(mail, 1)).contains("/login/"));
			assertTrue(TestServer.get(user, "/json/backend/login").contains("\"userLogin\":\"t1mail\""));
		} finally {
			smtp(admin, saved);
			if (id != null) {
				deleteLogin(admin, id);
			}
			mail.stop();
		}
	}

	@Test
	void secondStepBySmsCode() throws Exception {
		int port = TestServer.freePort();
		// Runs the SmsGateway program from stubs/ on a free port, with an empty first argument and
		// a temporary log file.
		Process sms = Stub.start("SmsGateway", port, "", Files.createTempFile("t1sms", ".log").toString());
		HttpClient admin = TestServer.admin();
		String id = null;
		try {
			// The gateway URL goes in through this system property and is cleared again in
			// finally.
			System.setProperty("sms.gateway.url", "http://localhost:" + port);
			id = addLogin(admin, "{\"userLogin\":\"t1sms\",\"userPassword\":\"t1-pw\",\"loginType\":2,\"passwordTarget\":\"+49 170 1234\",\"monitorDevices\":true}");
			HttpClient user = TestServer.client(null, null);
			assertTrue(step1(user, "t1sms", "t1-pw").endsWith("/login/?step=2"));
			// The gateway lists received messages as tab-separated fields: the number first and
			// the code third.
			String[] msg = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/messages")).build(),
					HttpResponse.BodyHandlers.ofString()).body().trim().split("\t");
			// The number arrives with its spaces removed.
			assertEquals("+491701234", msg[0]);
			assertTrue(!form(user, "/j_security_check2", "j_password2=" + msg[2]).contains("/login/"));
			assertTrue(TestServer.get(user, "/json/backend/login").contains("\"userLogin\":\"t1sms\""));
		} finally {
			System.clearProperty("sms.gateway.url");
			if (id != null) {
				deleteLogin(admin, id);
			}
			sms.destroy();
		}
	}

	@Test
	void secureRedirectSendsGuiToHttpsButNotSync() throws Exception {
		TestServer.start();
		HttpClient plain = TestServer.client(null, null);
		// The redirect setting takes a restart to apply; finally turns it off and restarts again,
		// so later tests get plain HTTP.
		ConfigManager.getNetworkConfig().setSecureRedirectEnabled(true);
		try {
			ServerBackendService.getInstance().restartServer();
			HttpResponse<String> r = TestServer.send(plain, "GET", "/login/", null, null);
			// GUI pages on the plain port redirect with 302 to the same path on the secure port,
			// while /sync is still answered on plain HTTP.
			assertEquals(302, r.statusCode());
			assertEquals("https://localhost:" + TestServer.securePort + "/login/", r.headers().firstValue("Location").orElse(""));
			assertEquals("TimeSync", TestServer.get(plain, "/sync/getTime").trim());
			assertTrue(tlsClient().send(HttpRequest.newBuilder(URI.create("https://localhost:" + TestServer.securePort + "/login/")).build(),
					HttpResponse.BodyHandlers.ofString()).body().contains("j_security_check"));
		} finally {
			ConfigManager.getNetworkConfig().setSecureRedirectEnabled(false);
			ServerBackendService.getInstance().restartServer();
		}
	}

	/**
	 * Takes the first bold text in the body of the i-th received mail as the code; the assert
	 * fails when there is none.
	 */
	static String code(GreenMail mail, int i) {
		Matcher m = Pattern.compile("<b>([^<]+)</b>").matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[i]));
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Finds the SERVERSESSIONID cookie in the client's CookieManager and keeps the part before the
	 * first dot. This is the id in the name of the session's temp folder. It needs a cookie
	 * handler, which clients from TestServer.client have.
	 */
	static String sessionId(HttpClient c) {
		return ((CookieManager) c.cookieHandler().get()).getCookieStore().getCookies().stream().filter(k -> k.getName().equals("SERVERSESSIONID")).findFirst()
				.get().getValue().split("\\.")[0];
	}

	@Test
	void qrSessionImageCarriesSession() throws Exception {
		HttpClient admin = TestServer.admin();
		byte[] png = admin.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/json/server/qrsession.png")).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		// Decodes the PNG with ZXing; the QR text must be the session id followed by a semicolon.
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))))
				.getText();
		assertEquals(sessionId(admin) + ";", text);
	}

	@Test
	void assignedAgentsLimitAgentPages() throws Exception {
		HttpClient admin = TestServer.admin();
		// assignedAgents is a JSON array encoded as a string, listing only t1-a.
		String id = addLogin(admin, "{\"userLogin\":\"t1scoped\",\"userPassword\":\"t1-sc\",\"assignedAgents\":\"[\\\"t1-a\\\"]\",\"monitorDevices\":true}");
		try {
			HttpClient user = TestServer.client("t1scoped", "t1-sc");
			// An agent outside the list gets 403. The allowed agent, and any agent for the admin,
			// get 404 because these agents do not exist, so passing the access check ends in not
			// found.
			assertEquals(403, status(user, "/agent/index.html?agentId=t1-b"));
			assertEquals(404, status(user, "/agent/index.html?agentId=t1-a"));
			assertEquals(404, status(admin, "/agent/index.html?agentId=t1-b"));
			String login = TestServer.get(user, "/json/backend/login");
			// The user's login info lists t1-a and reports writeAccess false.
			assertTrue(login.contains("t1-a") && login.contains("\"writeAccess\":false"), login);
		} finally {
			deleteLogin(admin, id);
		}
	}
}
