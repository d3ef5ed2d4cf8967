/*
 * Keeps one shared notification queue for the server and turns queued notifications into outgoing
 * mail. initInstance must run before getInstance returns anything but null; it builds the
 * singleton and fills the queue from StoreManager. Callers add and remove entries under the
 * queue's write lock and build an SMTPMail with getSMTPMail, which fills the recipient list from a
 * recipient group filtered by validateRecipient. Afterwards cleanUp or clean removes attachment
 * and body files and store records. Every store call goes through StoreManager.getInstance(), so
 * it throws once the shutdown lock is set.
 */
package components.server.manager;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.mail.smtp.SMTPProperties;
import components.common.notifications.IQueueManager;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.error.AgentErrorHandler;

import java.io.File;
import java.io.IOException;

public class QueueManager implements IQueueManager {
	/**
	 * Null until initInstance runs; getInstance does not create it.
	 */
	private static IQueueManager instance;

	private QueueManager() {
	}

   /**
    * One queue per manager instance; reinitInstance builds a new manager, so a queue reference
    * taken earlier stays with the old one.
    */
   private NotificationQueue notificationQueue = new NotificationQueue();

   public static IQueueManager getInstance()
    {
        return instance;
    }

    /**
     * When the field is already set, the existing manager is returned and its queue is not
     * reloaded.
     */
    public static IQueueManager initInstance() throws Exception {
        if (instance == null)
        {
            instance = new QueueManager();
            instance.loadNotificationQueue();
        }
        return instance;
    }

    public static IQueueManager reinitInstance() throws Exception {
    	// Clearing the field makes initInstance build a new manager and reload the queue from the
    	// store; references obtained before still point to the previous instance.
    	instance = null;
    	return initInstance();
    }

   @Override
public void queueAdd (NotificationBase notification) throws InterruptedException {
      // The lock is taken before the try, so the finally only releases a lock that was acquired;
      // if acquiring throws InterruptedException, nothing is released.
      notificationQueue.getWriteLock();
      try {
         notificationQueue.add (notification);
      }
      finally{
    	  notificationQueue.releaseWriteLock();
      }
   }
   
   @Override
public void queueRemove (NotificationBase notification) throws InterruptedException {
      notificationQueue.getWriteLock();
      try {
         notificationQueue.remove (notification);
      }
      finally{
    	  notificationQueue.releaseWriteLock();
      }
   }
   
   @Override
public synchronized NotificationQueue getNotificationQueue()
   {
      // Returns the live queue, not a copy; synchronized covers only this read, and the queue
      // contents are guarded by its own lock, as in queueAdd and queueRemove.
      return notificationQueue;
   }
   
   @Override
public void loadNotificationQueue() throws Exception {
	   // Cleared first so a repeated load replaces the queue contents instead of appending the
	   // stored entries a second time.
	   notificationQueue.clear();
       StoreManager.getInstance ().loadNotificationQueue (notificationQueue);
   }

   @Override
public void saveNotification (NotificationBase notification) throws Exception {
       StoreManager.getInstance ().persistNotification (notification);
   }

   public void deleteNotification (NotificationBase notification) throws Exception {
      StoreManager.getInstance ().deleteNotification (notification);
   }

   public void deletePreviousNotifications (NotificationBase notification) throws Exception {
      StoreManager.getInstance ().deletePreviousNotifications (notification);
   }

   @Override
public void sendTestMail (String recipient, SMTPProperties smtpConfig) throws Exception {
      //send test email
      SMTPMail mail = new SMTPMail (smtpConfig);
      mail.setSubject (Branding.agentShortName + " test eMail");
      mail.setTo (recipient);
      mail.setBody ("Test mail from " + Branding.agentShortName + ".\r\n\r\n Have a nice day.");
      // The mailer is obtained with the allowed SSL protocols and network settings from config,
      // and the server id goes with the send; any failure propagates to the caller.
      SMTPMailer.getInstance(smtpConfig, ConfigManager.getNetworkConfig().getAllowedSSLProtocols(), ConfigManager.getNetworkConfig()).send (mail, ConfigManager.getServerConfig().getServerId());
   }

   /*
    * clean way generated files for specified notification
    */
   @Override
public void cleanUp (NotificationBase notification) throws Exception {
      //clean files and if set notifications
      if (ConfigManager.getNotificationConfig().isKeepAttachments() == false || notification.notificationType == NotificationTypes.syncData.getValue()) {
         //delete attachments
         if (StringUtils.isNullOrEmpty(notification.attachment1) == false) {
            // Attachments are removed when config does not keep them, and for syncData
            // notifications regardless of that setting; each path is deleted only if the file
            // exists, and the result of File.delete is not checked.
            File f = new File (notification.attachment1);
            if (f.exists())
               f.delete();
         }
         if (StringUtils.isNullOrEmpty(notification.attachment2) == false) {
            File f = new File (notification.attachment2);
            if (f.exists())
               f.delete();
         }
         if (StringUtils.isNullOrEmpty(notification.attachment3) == false) {
            File f = new File (notification.attachment3);
            if (f.exists())
               f.delete();
         }
         // synchronization zip files cleanup
         if (notification.notificationType == NotificationTypes.syncData.getValue()) {
             // For syncData, attachment1 is checked again through PathUtils and FileUtils and
             // deleted if anything still exists at that path.
             if (FileUtils.exists(PathUtils.getPath(notification.attachment1))) {
                 FileUtils.delete(PathUtils.getPath(notification.attachment1));
             }
         }
         // cleaned is set whenever either branch runs, so it is true if attachments or the body
         // file were handled.
         notification.cleaned = true;
      }
      // With keepNotifications off, the body file is removed and earlier stored notifications are
      // deleted through StoreManager; that call can throw after the files are already gone.
      if (ConfigManager.getNotificationConfig().isKeepNotifications() == false) {
         //delete body file
         if (StringUtils.isNullOrEmpty(notification.bodyFile) == false) {
            File f = new File (notification.bodyFile);
            if (f.exists()) {
               f.delete();
            }
         }
         notification.cleaned = true;
         deletePreviousNotifications (notification);
      }
   }

   /*
    * clean way generated files for specified notification even if not defined in config
    */
   @Override
public void clean (NotificationBase notification) throws Exception {
         //delete attachments
         if (StringUtils.isNullOrEmpty(notification.attachment1) == false) {
            // Unlike cleanUp, ignores the keep settings: all three attachments and the body file
            // are deleted, then the notification's own store record.
            File f = new File (notification.attachment1);
            if (f.exists())
               f.delete();
         }
         if (StringUtils.isNullOrEmpty(notification.attachment2) == false) {
            File f = new File (notification.attachment2);
            if (f.exists())
               f.delete();
         }
         if (StringUtils.isNullOrEmpty(notification.attachment3) == false) {
            File f = new File (notification.attachment3);
            if (f.exists())
               f.delete();
         }
         //delete body file
         if (StringUtils.isNullOrEmpty(notification.bodyFile) == false) {
            File f = new File (notification.bodyFile);
            if (f.exists()) {
               f.delete();
            }
         }
         // Runs last, so a store failure leaves the files already deleted.
         deleteNotification (notification);
   }

   @Override
public SMTPMail getSMTPMail (NotificationBase notification, String agentId) throws Exception {
      // set default smtp details
      SMTPMail mail = new SMTPMail (ConfigManager.getSmtpConfig ());
      mail.setSubject (notification.subject);
      // build body from text and body file
      String myBody = "";
      // The body is the inline text, then the body file contents, joined by <br><br> only when
      // both are present: body "Hi" and file "X" give "Hi<br><br>X", only one gives that part
      // alone, and neither gives an empty body.
      try {
			if (StringUtils.isNullOrEmpty(notification.body) == false) {
				myBody += notification.body;
			}
			if (StringUtils.isNullOrEmpty(notification.body) == false && StringUtils.isNullOrEmpty(notification.bodyFile) == false) {
				myBody += "<br><br>" + notification.getBody(notification.bodyFile);
			} else if (StringUtils.isNullOrEmpty(notification.bodyFile) == false) {
				myBody += notification.getBody(notification.bodyFile);
			}
      } catch (IOException e) {
           // A read failure is only logged; the mail is still built with whatever body was
           // collected, possibly just the inline text.
           AgentErrorHandler.handleException (e);
      }
      mail.setBody (myBody);
      // extract recipients from contacts according to recipient group settings
      buildRecipients (notification, agentId);
      mail.setTo (notification.recipients);
      if (StringUtils.isNullOrEmpty(notification.copyRecipients) == false) {
         mail.setCc (notification.copyRecipients);
      }
      // The sent date is the notification's creation date, not the time of sending.
      mail.setSentDate (notification.createDate);
      if (StringUtils.isNullOrEmpty(notification.attachment1) == false) {
         // Each attachment is added with a display name looked up by its field name.
         mail.addAttachment (notification.attachment1, notification.getAttachmentDisplayName("attachment1"));
      }
      if (StringUtils.isNullOrEmpty(notification.attachment2) == false) {
         mail.addAttachment (notification.attachment2, notification.getAttachmentDisplayName("attachment2"));
      }
      if (StringUtils.isNullOrEmpty(notification.attachment3) == false) {
         mail.addAttachment (notification.attachment3, notification.getAttachmentDisplayName("attachment3"));
      }
      return mail;
   }

   /*
    * check if receiveflag for given notification type is set for contact
    */
   public boolean validateRecipient (Recipient recipient, NotificationBase notification) {
      // Maps the notification type to the recipient's matching receive flag; ticket, alert and
      // service share receiveTickets, mibWalk accepts every recipient, and unlisted types reject
      // all.
      switch (NotificationTypes.get(notification.notificationType)) {
         case contingent:
            return recipient.receiveContingentNotifications;
         case contingentWarning:
            return recipient.receiveContingentWarnings;
         case counter:
            return recipient.receiveCounterNotifications;
         case counterClearing:
            return recipient.receiveCounterClearings;
         case mibWalk:
            return true;
         case suppliesChange:
            return recipient.receiveSuppliesChanges;
         case suppliesChangeRequest:
            return recipient.receiveSuppliesChangeRequests;
         case suppliesLevel:
            return recipient.receiveSuppliesNotifications;
         case suppliesOrder:
            return recipient.receiveSuppliesOrders;
         case suppliesOrdered:
            return recipient.receiveSuppliesOrderNotifications;
         case ticket:
         case alert:
         case service:
            return recipient.receiveTickets;
		 case newDeviceNotification:
			return recipient.receiveNewDeviceNotifications;
		 case eventNotification:
		    return recipient.receiveEventNotifications;
		 case syncData:
		    // syncData goes only to contacts whose id string is "-99" or "-98"; the ids are
		    // compared as strings.
		    return recipient.contactId.equals(String.valueOf(-99)) || recipient.contactId.equals(String.valueOf(-98));
         default:
            return false;
      }
   }

   /*
    * build recipient list from recipient group settings
    */
   public void buildRecipients (NotificationBase notification, String agentId) throws Exception {
	   // With an agent id the group comes from that agent's contact handler, otherwise from the
	   // server ContactManager; both branches filter the same way.
	   if (agentId != null) {
		   RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(notification.recipientGroupId);
		      if (group != null) {
		         // Reset only when the group exists; a missing group leaves the previous
		         // recipients untouched.
		         notification.recipients = "";
		         for(Recipient c : group.getRecipients()) {
		        	 // Recipients without mail or without the flag for this type are skipped; for
		        	 // passing mails m1 and m2 the list becomes "m1,m2," and the trailing comma is
		        	 // trimmed to "m1,m2".
		        	 if (validateRecipient(c, notification) && !StringUtils.isNullOrEmpty(c.mail))
		        		 notification.recipients += c.mail + ",";
		         }
		         notification.recipients = StringUtils.removeLastChar (notification.recipients, ",");
		      }
	   } else {
	      RecipientGroup group = ContactManager.getInstance().getRecipientGroup(notification.recipientGroupId);
	      if (group != null) {
	         notification.recipients = "";
	         for(Recipient c : group.getRecipients()) {
	        	 if (validateRecipient(c, notification) && !StringUtils.isNullOrEmpty(c.mail))
	        		 notification.recipients += c.mail + ",";
	         }
	         notification.recipients = StringUtils.removeLastChar (notification.recipients, ",");
	      }
	   }
   }

   public boolean checkRecipientGroup (NotificationBase notification, String agentId) throws Exception {
	   if (agentId != null) {
		   // Group id "0" is accepted without a lookup; a null agent id always yields false,
		   // whereas buildRecipients then falls back to ContactManager.
		   if (notification.recipientGroupId.equals("0"))
			   return true;
		   RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(notification.recipientGroupId);
		   if (group != null)
			   return true;
	   }
	   return false;
   }

}
