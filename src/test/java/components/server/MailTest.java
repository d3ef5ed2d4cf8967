/*
 * Runs the server's mail functions against an in-process GreenMail server on five free local
 * ports: test mails over SMTP and SMTPS, mail store logins over POP3, IMAP and IMAPS, and the
 * outgoing and incoming queue tasks called directly. GreenMail starts once after TestServer and
 * holds one user, t6store with password t6pwd, whom every login case uses. Mailboxes are purged
 * before each test so message counts start at zero. Tests that swap ConfigManager's SMTP or sync
 * settings put the old ones back in finally blocks, since that state is shared by every test in
 * the same server.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import components.common.mail.store.MailStoreProperties;
import components.common.mapper.JSONMapper;
import components.common.notifications.NotificationBase;
import components.core.configuration.SmtpConfig;
import components.server.configuration.SyncConfig;
import components.server.manager.ConfigManager;
import components.server.manager.QueueManager;
import components.server.notifications.Notification;
import components.server.schedulers.QueueHandler;
import components.server.schedulers.tasks.IncomingQueue;
import components.server.schedulers.tasks.OutgoingQueue;

import java.net.URLEncoder;

import javax.mail.internet.MimeMessage;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 9: test mail, mail store test, the outgoing and incoming mail queues, against GreenMail. */
class MailTest {
	/**
	 * One instance for the class, started in startMail and stopped in stopMail.
	 */
	static GreenMail mail;
	/**
	 * One free port per protocol, so the JSON configs below can point at them.
	 */
	static int smtp, pop3, imap, smtps, imaps;

	@BeforeAll
	static void startMail() throws Exception {
		// The server must be running before its config and queue classes are used here.
		TestServer.start();
		smtp = TestServer.freePort();
		pop3 = TestServer.freePort();
		imap = TestServer.freePort();
		smtps = TestServer.freePort();
		imaps = TestServer.freePort();
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "localhost", "smtp"), new ServerSetup(pop3, "localhost", "pop3"),
				new ServerSetup(imap, "localhost", "imap"), new ServerSetup(smtps, "localhost", "smtps"), new ServerSetup(imaps, "localhost", "imaps") });
		mail.start();
		// The SMTP login cases and the mail store cases all log in as this user.
		mail.setUser("t6store@localhost", "t6store", "t6pwd");
	}

	@BeforeEach
	void purge() throws Exception {
		// Clears earlier tests' mail, so counts such as the 4 in the login test hold.
		mail.purgeEmailFromAllMailboxes();
	}

	@AfterAll
	static void stopMail() {
		mail.stop();
	}

	/**
	 * SMTP without login: plain SMTP on the GreenMail port with empty password and client secret.
	 */
	static String smtpJson() {
		return "{\"smtpServer\":\"localhost\",\"smtpPort\":" + smtp + ",\"senderAddress\":\"t6server@localhost\",\"smtpPasswd\":\"\",\"clientSecret\":\"\"}";
	}

	/**
	 * Query values here carry JSON and ";" lists, so they must be URL encoded.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	void sendTestMailReachesSmtpServer() throws Exception {
		HttpClient admin = TestServer.admin();
		String res = TestServer.get(admin, "/json/server/sendTestMail?recipient=t6test@localhost&smtpConfig=" + enc(smtpJson()));
		assertTrue(res.contains("\"success\":true"), res);
		// Waits up to 5000 ms for one message to arrive.
		assertTrue(mail.waitForIncomingEmail(5000, 1), res);
		assertEquals("t6test@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Test mail from"));
	}

	/** SMTP login and SSL as set; a wrong password fails; a ";" list reaches every recipient. */
	@Test
	void sendTestMailWithLoginAndSsl() throws Exception {
		HttpClient admin = TestServer.admin();
		// Rows are port, smtpTransport, password and the expected text: plain SMTP, SSL on the
		// smtps port, plain with a wrong password; trustAllCertificates lets GreenMail's
		// certificate pass.
		for (String[] c : new String[][] { { "" + smtp, "0", "t6pwd", "\"success\":true" }, { "" + smtps, "1", "t6pwd", "\"success\":true" },
				{ "" + smtp, "0", "wrong", "\"success\":false" } }) {
			String json = "{\"smtpServer\":\"localhost\",\"smtpPort\":" + c[0] + ",\"smtpTransport\":" + c[1] + ",\"trustAllCertificates\":true,\"smtpAuth\":true,"
					+ "\"smtpUser\":\"t6store\",\"smtpPasswd\":\"" + c[2] + "\",\"senderAddress\":\"t6server@localhost\",\"clientSecret\":\"\"}";
			String res = TestServer.get(admin, "/json/server/sendTestMail?recipient=" + enc("t6a@localhost;t6b@localhost") + "&smtpConfig=" + enc(json));
			assertTrue(res.contains(c[3]), String.join(",", c) + " " + res);
		}
		// Two recipients per successful send times two successful rows gives 4; the failed login
		// sends nothing.
		assertEquals(4, mail.getReceivedMessages().length);
	}

	/** POP3 and IMAP login succeed, a wrong password and an incomplete store come back as errors. */
	@Test
	void testMailStoreConnectsOrFails() throws Exception {
		HttpClient admin = TestServer.admin();
		// Rows are mailStoreType, port, password and the expected text; an empty port sends an
		// empty server and port 0, which must be reported as not completely configured.
		for (String[] c : new String[][] { { "0", "" + pop3, "t6pwd", "\"success\":true" }, { "4", "" + imap, "t6pwd", "\"success\":true" },
				{ "5", "" + imaps, "t6pwd", "\"success\":true" }, { "4", "" + imap, "wrong", "LOGIN failed" }, { "4", "", "t6pwd", "not completly configured" } }) {
			// A GUI clone carries the test store settings, so the server's own sync config stays
			// as it is.
			SyncConfig sc = ConfigManager.getSyncConfig().buildGuiClone();
			sc.setMailStoreConfig(JSONMapper.fromJSON("{\"mailStoreType\":" + c[0] + ",\"mailStoreServer\":\"" + (c[1].isEmpty() ? "" : "localhost")
					+ "\",\"trustAllCertificates\":true,\"mailStorePort\":" + (c[1].isEmpty() ? 0 : c[1]) + ",\"mailStoreUser\":\"t6store\",\"mailStorePasswd\":\"" + c[2] + "\"}",
					MailStoreProperties.class));
			String res = TestServer.get(admin, "/json/server/testMailStore?syncConfig=" + enc(JSONMapper.toJSON(sc)));
			assertTrue(res.contains(c[3]), String.join(",", c) + " " + res);
		}
	}

	/** A queued notification is mailed and dequeued; one without recipient group or with a bad address is dropped unsent; a failed login keeps it. */
	@Test
	void outgoingQueueSendsAndBounces() throws Exception {
		SmtpConfig old = ConfigManager.getSmtpConfig();
		ConfigManager.setSmtpConfig(JSONMapper.fromJSON(smtpJson(), SmtpConfig.class));
		try {
			// One normal notification, one with no recipient group, one whose address does not
			// parse.
			Notification good = queue("0", "t6queue@localhost"), noGroup = queue(null, "t6queue@localhost"), bad = queue("0", "no address@");
			// A single run of the outgoing task, without the scheduler.
			assertTrue(new OutgoingQueue(null).runTask());
			int mailed = 0;
			for (MimeMessage m : mail.getReceivedMessages()) {
				// Counts only mails with the queued subject, so other messages do not count.
				mailed += m.getSubject().equals("t6 queued") ? 1 : 0;
			}
			assertEquals(1, mailed);
			for (NotificationBase n : QueueManager.getInstance().getNotificationQueue()) {
				assertFalse(n == good || n == noGroup || n == bad, n.notificationId + " still queued");
			}
			// All three are marked sent and leave the queue, but only the mailed one has a
			// sentDate.
			assertTrue(good.isSend && good.sentDate != null && noGroup.isSend && noGroup.sentDate == null && bad.isSend);
			// Same settings plus SMTP login as t6store with a wrong password, so sending fails at
			// login.
			ConfigManager.setSmtpConfig(JSONMapper.fromJSON(smtpJson().replace("\"smtpPasswd\":\"\"", "\"smtpAuth\":true,\"smtpUser\":\"t6store\",\"smtpPasswd\":\"wrong\""), SmtpConfig.class));
			Notification kept = queue("0", "t6queue@localhost");
			new OutgoingQueue(null).runTask();
			assertTrue(QueueManager.getInstance().getNotificationQueue().contains(kept) && !kept.isSend, "kept for the next run after a failed login");
			// Removed and cleaned by hand so later runs do not send it.
			QueueManager.getInstance().queueRemove(kept);
			QueueManager.getInstance().clean(kept);
		} finally {
			ConfigManager.setSmtpConfig(old);
		}
	}

	/**
	 * Saves the notification before queueing it and returns the same object, so tests can check
	 * the queue by identity.
	 */
	static Notification queue(String group, String to) throws Exception {
		Notification n = new Notification(null);
		n.subject = "t6 queued";
		n.body = "queued body";
		n.recipientGroupId = group;
		n.recipients = to;
		QueueManager.getInstance().saveNotification(n);
		QueueManager.getInstance().queueAdd(n);
		return n;
	}

	/** Without a mail store the run is skipped with a warning; with one it stops at the licence check, mail untouched. */
	@Test
	void incomingQueueStopsWithoutStoreOrLicence() throws Exception {
		SyncConfig sync = ConfigManager.getSyncConfig();
		MailStoreProperties old = sync.getMailStoreConfig();
		try {
			// The counter is static, so it is reset for the count of 1 below to come from this
			// test.
			QueueHandler.incomingQueueWarnings = 0;
			// Empty store settings: the run must return false and count one warning.
			sync.setMailStoreConfig(new MailStoreProperties());
			assertFalse(new IncomingQueue(null).runTask());
			assertEquals(1, QueueHandler.incomingQueueWarnings);
			sync.setMailStoreConfig(JSONMapper.fromJSON("{\"mailStoreType\":0,\"mailStoreServer\":\"localhost\",\"mailStorePort\":" + pop3
					+ ",\"mailStoreUser\":\"t6store\",\"mailStorePasswd\":\"t6pwd\"}", MailStoreProperties.class));
			// One mail for the store user with the configured sync subject in front, so there is
			// something to fetch.
			GreenMailUtil.sendTextEmail("t6store@localhost", "agent@localhost", sync.getSyncMailSubject() + " t6-agent", "data", mail.getSmtp().getServerSetup());
			assertFalse(new IncomingQueue(null).runTask());
			// Still 1: stopping at the licence check is not counted as a warning.
			assertEquals(1, QueueHandler.incomingQueueWarnings);
			// The mail is still in the box, so the task stopped before fetching or deleting it.
			assertEquals(1, mail.getReceivedMessagesForDomain("t6store@localhost").length);
		} finally {
			sync.setMailStoreConfig(old);
		}
	}
}
