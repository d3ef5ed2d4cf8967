package components.common.notifications;

import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPProperties;

/**
 * The queue of notifications waiting to be mailed, with their persistence and clean up.
 */
public interface IQueueManager {

	void queueAdd(NotificationBase notification) throws InterruptedException;

	void queueRemove(NotificationBase notification) throws InterruptedException;

	NotificationQueue getNotificationQueue();

	void loadNotificationQueue() throws Exception;

	void saveNotification(NotificationBase notification) throws Exception;

	void sendTestMail(String recipient, SMTPProperties smtpConfig) throws Exception;

	/** Removes the files of a sent notification as the config says. */
	void cleanUp(NotificationBase notification) throws Exception;

	/** Removes the files and the stored record of a notification. */
	void clean(NotificationBase notification) throws Exception;

	SMTPMail getSMTPMail(NotificationBase notification, String agentId) throws Exception;
}
