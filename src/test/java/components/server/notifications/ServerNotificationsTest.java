/*
 * Sends one SyncData notice for a stored agent through the outgoing queue to a GreenMail SMTP
 * server running in the same process on a free local port. The test persists and loads the agent,
 * points the SMTP config at GreenMail and the agent's sync config at a recipient, and builds the
 * notice around a temporary archive file. It saves and queues the notice and runs OutgoingQueue
 * once. It then checks the recipient, the subject, and the attached file's name and content. It
 * also checks that sending marked the notice sent and removed both the archive and the
 * attachment's folder.
 */
package components.server.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.manager.AgentManager;
import components.common.mapper.JSONMapper;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SyncConfig;
import components.server.TestServer;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.QueueManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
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

/** A stored agent's sync data notice with its archive attached, queued and mailed by SMTP to GreenMail; sending removes the attachment's folder. */
class ServerNotificationsTest {

	@Test
	void syncDataNoticeIsMailedWithItsAttachment() throws Exception {
		TestServer.start();
		GreenMail smtp = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Restored in finally, so that later tests keep the original mail settings.
		SmtpConfig saved = ConfigManager.getSmtpConfig();
		StoreManager.getInstance().persistAgent(new Agent("t4-mail-agent"));
		ServerManager.getInstance().loadAgents(false, false);
		try {
			// Only server, port and sender are set; the SMTP config's other fields are not given
			// in this JSON.
			ConfigManager.setSmtpConfig(JSONMapper.fromJSON("{\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + smtp.getSmtp().getPort()
					+ ",\"senderAddress\":\"server@t4.test\"}", SmtpConfig.class));
			// the agent's sync config as its sync hands it over, and an archive that sync received
			AgentManager.getInstance().getConfigHandler("t4-mail-agent")
					.setSyncConfig(JSONMapper.fromJSON("{\"syncReceiveMailAddress\":\"agent@t4.test\"}", SyncConfig.class), false);
			Path archive = Files.writeString(Files.createTempDirectory("t4sync").resolve("agentdata_1.scd"), "t4 archive");
			// as ServerSyncHandler.sendByMail hands it on: build moves the archive into a folder of its own, which sending deletes
			SyncData notice = new SyncData("t4-mail-agent");
			notice.dataArchive = archive.toString();
			notice.build(null, null);
			QueueManager.getInstance().saveNotification(notice);
			QueueManager.getInstance().queueAdd(notice);
			new OutgoingQueue("t4").runTask();
			// Waits up to 10000 ms for exactly one incoming message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("agent@t4.test", GreenMailUtil.getAddressList(mail.getAllRecipients()));
			// The subject is the configured sync mail subject, a space, then the agent id.
			assertEquals(ConfigManager.getSyncConfig().getSyncMailSubject() + " t4-mail-agent", mail.getSubject());
			// Body part 1 is the attachment, following the message text.
			BodyPart file = ((MimeMultipart) mail.getContent()).getBodyPart(1);
			assertEquals("agentdata_1.scd", file.getFileName());
			assertEquals("t4 archive", GreenMailUtil.getBody(file));
			// attachment1 is where build moved the archive. Both the original file and that folder
			// must be gone after sending.
			assertTrue(notice.isSend && !Files.exists(archive) && !Files.exists(Path.of(notice.attachment1).getParent()));
		} finally {
			// Runs even on failure: the mail settings are restored, the agent is deleted and the
			// SMTP server is stopped.
			ConfigManager.setSmtpConfig(saved);
			ServerManager.getInstance().deleteAgent("t4-mail-agent", "t4");
			smtp.stop();
		}
	}
}
