package components.server.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.mapper.JSONMapper;
import components.core.configuration.SmtpConfig;
import components.server.TestServer;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.QueueManager;
import components.server.schedulers.tasks.OutgoingQueue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** The server's sync warning and sync data notice, queued and mailed by SMTP to GreenMail (the two-pass code mail: StartAndLoginTest). */
class ServerNotificationsTest {

	@Test
	void syncWarningAndSyncDataAreQueuedAndMailed() throws Exception {
		TestServer.start();
		GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		SmtpConfig saved = ConfigManager.getSmtpConfig();
		boolean force = ConfigManager.getSyncConfig().isWarnAgentNotSyncingRecipientForce();
		try {
			ConfigManager.setSmtpConfig(JSONMapper.fromJSON("{\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + smtp.getSmtp().getPort()
					+ ",\"senderAddress\":\"server@t4.test\"}", SmtpConfig.class));
			ConfigManager.getSyncConfig().setWarnAgentNotSyncingRecipientForce(true);
			// the warning as NotificationManager.buildSyncWarnings builds it for a silent agent (none registers without a licence)
			Agent agent = new Agent("t4-warn");
			agent.warningsRecipient = "dealer@t4.test";
			SyncWarning warning = new SyncWarning(null);
			warning.build("ops@t4.test", agent);
			assertEquals("dealer@t4.test;ops@t4.test", warning.recipients);
			// a sync data notice as ServerSyncHandler.sendAgentData hands it on (its build reads the agent's own config)
			SyncData notice = new SyncData("t4-mail-agent");
			notice.subject = "t4 sync data";
			notice.body = "t4 body";
			notice.recipientGroupId = "0";
			notice.recipients = "agent@t4.test";
			// in a folder of its own below the attachment path, as build moves it: sending deletes that folder
			Path dir = Files.createTempDirectory(Path.of(ConfigManager.getSystemConfig().getAttachmentPath()), "sync");
			notice.attachment1 = Files.writeString(dir.resolve("agentdata_1.scd"), "t4 archive").toString();
			notice.attachment1Name = "agentdata_1.scd";
			for (ServerNotificationBase n : new ServerNotificationBase[] { warning, notice }) {
				QueueManager.getInstance().saveNotification(n);
				QueueManager.getInstance().queueAdd(n);
			}
			new OutgoingQueue("t4").runTask();
			assertTrue(smtp.waitForIncomingEmail(10000, 3));
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				String to = GreenMailUtil.getAddressList(mail.getAllRecipients()).replace(" ", "");
				if (mail.getSubject().equals("t4 sync data")) {
					assertEquals("agent@t4.test", to);
					BodyPart file = ((MimeMultipart) mail.getContent()).getBodyPart(1);
					assertEquals("agentdata_1.scd", file.getFileName());
					assertEquals("t4 archive", GreenMailUtil.getBody(file));
				} else {
					assertTrue(GreenMailUtil.getBody(mail).contains("t4-warn"), GreenMailUtil.getBody(mail));
					assertEquals("dealer@t4.test,ops@t4.test", to);
				}
			}
			assertTrue(warning.isSend && notice.isSend);
		} finally {
			ConfigManager.setSmtpConfig(saved);
			ConfigManager.getSyncConfig().setWarnAgentNotSyncingRecipientForce(force);
			smtp.stop();
		}
	}
}
