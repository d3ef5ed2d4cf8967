package components.server.notifications;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.utils.StringUtils;
import components.common.locale.SystemLocale;
import components.common.mail.smtp.SMTPMail;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.server.manager.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 *
 * base class for all server notifications to offer some basics like:
 * <ul>
 * 	<li>loading notifications</li> 
 *  <li>preparing the SMTP mailer to send</li>
 *  <li>get the recipients based on the type</li>
 *  <li>register for sending etc.</li>
 * </ul>
 *
 */
@XmlRootElement
@StoreMapper.Entity
public abstract class  ServerNotificationBase extends NotificationBase {

	/**
	 * build the object
	 * 
	 * @param recipient
	 * @param objects
	 * @throws SQLException
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract void build(Object recipient, Object objects)
			throws SQLException, IOException, Exception;

	/**
	 * mark object as sent after sending the eMail
	 * 
	 * @param objects
	 * @param id
	 * @throws SQLException
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract void setSend(Object objects, String id)
			throws SQLException, IOException, Exception;

	/**
	 * constructor
	 * 
	 * @param agentId
	 */
	public ServerNotificationBase(String agentId) {
		super(agentId);
	}

	/**
	 * get the complete SMTP mail prepared to send
	 * 
	 * @return
	 */
	public SMTPMail getSMTPMail() throws Exception {		
		// Subject, body, recipients and attachments are read from fields at call time, so any
		// build step that sets them has to run first.
		SMTPMail mail = new SMTPMail(ConfigManager.getSmtpConfig());
		
		// get the subject
		mail.setSubject(this.subject);
				
		String myBody = "";
		// get the body	
		try {
			// When both body and bodyFile are set, the file content follows the inline body after
			// two HTML line breaks. With only one of them set, that one is used alone.
			if ((StringUtils.isNullOrEmpty(this.body) == false)) {			
				myBody = myBody + this.body;
			}
			
			if (((StringUtils.isNullOrEmpty(this.body) == false) && (StringUtils.isNullOrEmpty(this.bodyFile) == false))) {			
				myBody = myBody + "<br><br>" + getBody(this.bodyFile);
			} else if ((StringUtils.isNullOrEmpty(this.bodyFile) == false)) {
				myBody = myBody + getBody(this.bodyFile);
			}
		} catch (IOException e) {
			// If the body file cannot be read, the error is reported and the mail still gets
			// whatever body was built before the failure.
			ErrorHandler.handleException(e);
		}
		
		mail.setBody(myBody);
		
		// get the reciepent
		if (this.agentId!=null) {
			// With an agent set and a group found, the group's members replace the recipients.
			// With no group found, recipients set earlier stay as they are.
			RecipientGroup group = AgentManager.getInstance().getContactHandler(this.agentId).getRecipientGroup(this.recipientGroupId);
			if (group!=null) {
				this.recipients = "";	
				for (Recipient c : group.getRecipients()) {
					// validateRecipient rejects everyone for types other than syncData, so other
					// types get no addresses from the group.
					if (validateRecipient(c) && !StringUtils.isNullOrEmpty(c.mail)) {			
						// Every address gets a trailing comma, so two members give a list that
						// ends in a comma. An empty group leaves the recipients empty.
						this.recipients = this.recipients + c.mail + ",";
					}
				}
			}
		}	
		mail.setTo(this.recipients);
		
		// add copy receipents
		if (StringUtils.isNullOrEmpty(this.copyRecipients) == false) {			
			mail.setCc(this.copyRecipients);
		}
		
		// set sent date
		mail.setSentDate(this.createDate);

		// add attachments
		if (StringUtils.isNullOrEmpty(this.attachment1) == false) {
			mail.addAttachment(this.attachment1, getAttachmentDisplayName("attachment1"));
		}

		if (StringUtils.isNullOrEmpty(this.attachment2) == false) {
			mail.addAttachment(this.attachment2, getAttachmentDisplayName("attachment2"));
		}

		if (StringUtils.isNullOrEmpty(this.attachment3) == false) {
			mail.addAttachment(this.attachment3, getAttachmentDisplayName("attachment3"));
		}
		
		return mail;
	}	
	
	@Override
	public void updateNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * validate the recipient according to the notification type
	 * 
	 * @param recipient
	 * @return
	 */
	public boolean validateRecipient(Recipient recipient) {
		// Only syncData recipients can pass, and only with one of two fixed contact ids. Every
		// other type returns false.
		switch (NotificationTypes.get(this.notificationType)) {
		case syncData:
			return (recipient.contactId.equals(String.valueOf(-99)) || recipient.contactId.equals(String.valueOf(-98)));
		default:
			return false;
		}
	}

	/**
	 * load the template file based on system language or default version
	 * 
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	protected HTMLDoc loadDocTemplate(String template, String groupName) throws XMLStreamException, IOException {
		// The language folder wins. The default folder is tried only when the language folder
		// yields no definition.
		HTMLDoc tplFile = null;
		
		// try to load the template file with system language	
		tplFile = loadDocTemplate(template, groupName, SystemLocale.getLanguage());
		
		if (tplFile == null) {
			// try to load the default template file		
			tplFile = loadDocTemplate(template, groupName, null);
		}
		
		return tplFile;
	}

	/**
	 * load the template file for the corresponding locale
	 * 
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	protected HTMLDoc loadDocTemplate(String template, String groupName, String locale) throws XMLStreamException, IOException {
		// Within one folder a group-specific file is preferred. For example, template
		// "SyncWarning" with group "x" tries SyncWarning_x.xml and then SyncWarning.xml.
		String tplPath = ConfigManager.getSystemConfig().getTemplatePath();
		if (locale!=null) {
			tplPath = tplPath + "/" + locale;
		}

		HTMLDoc tplFile = null;
		if (new File(tplPath + "/" + template + "_" + groupName + ".xml").isFile()) {
			tplFile = HTMLDoc.loadDefinition(tplPath + "/" + template + "_" + groupName + ".xml");
		} else if (new File(tplPath + "/" + template + ".xml").isFile()) {
			tplFile = HTMLDoc.loadDefinition(tplPath + "/" + template + ".xml");
		}
		
				
		// The HTML body and subject line are handled only when a definition was found, using the
		// same group-first order. Null means neither XML file exists.
		if (tplFile != null) {
			if (new File(tplPath + "/" + template + "_" + groupName + ".html").isFile()) {
				tplFile.loadTemplateBody(tplPath + "/" + template + "_" + groupName + ".html");
			} else if (new File(tplPath + "/" + template + ".html").isFile()) {
				tplFile.loadTemplateBody(tplPath + "/" + template + ".html");
			}
			
			// prepare subject tpl line
			this.parseSubjectTplLine(tplFile);
		}
		
		return tplFile;
	}
}
