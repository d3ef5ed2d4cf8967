package components.server.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.mapper.JSONMapper;
import components.core.configuration.SmtpConfig;
import components.server.TestServer;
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

/** A sync data notice with its attachment, queued and mailed by SMTP to GreenMail; sending removes the attachment's folder. */
class ServerNotificationsTest {

	@Test
	void syncDataNoticeIsMailedWithItsAttachment() throws Exception {
		TestServer.start();
		GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		SmtpConfig saved = ConfigManager.getSmtpConfig();
		try {
			ConfigManager.setSmtpConfig(JSONMapper.fromJSON("{\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + smtp.getSmtp().getPort()
					+ ",\"senderAddress\":\"server@t4.test\"}", SmtpConfig.class));
			// its build reads a registered agent's config, and no agent registers without a licence
			SyncData notice = new SyncData("t4-mail-agent");
			notice.subject = "t4 sync data";
			notice.body = "t4 body";
			notice.recipientGroupId = "0";
			notice.recipients = "agent@t4.test";
			// in a folder of its own below the attachment path, as build moves it: sending deletes that folder
			Path dir = Files.createTempDirectory(Path.of(ConfigManager.getSystemConfig().getAttachmentPath()), "sync");
			notice.attachment1 = Files.writeString(dir.resolve("agentdata_1.scd"), "t4 archive").toString();
			notice.attachment1Name = "agentdata_1.scd";
			QueueManager.getInstance().saveNotification(notice);
			QueueManager.getInstance().queueAdd(notice);
			new OutgoingQueue("t4").runTask();
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("agent@t4.test", GreenMailUtil.getAddressList(mail.getAllRecipients()));
			BodyPart file = ((MimeMultipart) mail.getContent()).getBodyPart(1);
			assertEquals("agentdata_1.scd", file.getFileName());
			assertEquals("t4 archive", GreenMailUtil.getBody(file));
			assertTrue(notice.isSend && !Files.exists(dir));
		} finally {
			ConfigManager.setSmtpConfig(saved);
			smtp.stop();
		}
	}
}
