/*
 * Builds the mail that carries a client's sync data archive as an attachment. build moves the file
 * named by dataArchive into a new temp folder under the configured attachment path and records it
 * as attachment1. It then sets the recipients from the agent's sync config and the subject from
 * the global sync mail subject. The inherited getSMTPMail turns these fields into the mail, so
 * dataArchive must be set before build, and build must run before getSMTPMail. setSend does
 * nothing.
 */
package components.server.notifications;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.RenderType;
import components.server.manager.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

/**
 *
 * create and sending the sync data eMail on client request
 *
 */
public class SyncData extends ServerNotificationBase {

	/**
	 * Path of the archive to send; build moves this file away and deletes it if it is still there.
	 */
	public String dataArchive = "";

	/**
	 * constructor
	 * 
	 * @param agentId
	 */
	public SyncData(String agentId) {
		super(agentId);
		this.prefix = "SyncData_";
		// The syncData type makes validateRecipient in getSMTPMail accept only contacts with id
		// -99 or -98.
		this.notificationType = NotificationTypes.syncData.getValue();
        this.renderType = RenderType.unknownRenderType;
	}

	@Override
	public void build(Object recipient, Object objects) throws SQLException, IOException, Exception {
		// The name is taken before the move so that the attachment keeps the archive's own file
		// name.
		String attachmentName = FileUtils.getFileName(this.dataArchive);
		
		// Mail-Body
		body = "This is an automaticly Generated eMail from " + Branding.agentName + ".\r\n"; 
		body += "Please leave this unchanged.";		
		
		// create temporary folder below the attachment path from system config
		String targetDir = Files.createTempDirectory(Paths.get(ConfigManager.getSystemConfig().getAttachmentPath()), "sync").toAbsolutePath().toString();
		
		File source = new File(this.dataArchive);
		File target = new File(targetDir + "/" + attachmentName);
		source.renameTo(target);
		
		// delete original
		if (FileUtils.exists(PathUtils.getPath(this.dataArchive))) {
			// After the move the source is normally gone, so this only removes it if it is still
			// present.
			FileUtils.delete(PathUtils.getPath(this.dataArchive));
		}
		
		this.attachment1 = target.getAbsolutePath();
		this.attachment1Name = attachmentName;
		
		// get recipients
		this.recipientGroupId = String.valueOf(0);		
		this.recipients = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().getSyncReceiveMailAddress();
		
		// With subject "Sync" and agent id "A1", the subject becomes "Sync A1".
		subject = ConfigManager.getSyncConfig().getSyncMailSubject() + " " + agentId;
	}

	@Override
	public void setSend(Object objects, String id) throws SQLException,
			IOException, Exception {
	}
}
