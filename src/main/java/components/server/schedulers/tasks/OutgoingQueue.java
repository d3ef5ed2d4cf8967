/*
 * Drains the shared notification queue by sending each queued notification as SMTP mail, or by
 * retiring it when it cannot be delivered. runTask takes the task lock and checks shutdown state,
 * SMTP configuration and the dev skip flags. It then builds a local queue from the shared one
 * under its read lock and walks it. Each notification goes either the server route or through its
 * agent's contact handler, is checked (group, body, attachments, recipients), sent, then saved and
 * removed through QueueManager; anything not retired stays queued for the next pass.
 * maskRecipients only shapes recipient lists for log output.
 */
package components.server.schedulers.tasks;

import com.sun.mail.smtp.SMTPAddressFailedException;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.Task;
import components.core.contacts.RecipientGroup;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LockManager;
import components.server.manager.QueueManager;
import components.server.manager.ServerManager;
import components.server.schedulers.QueueHandler;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;

public class OutgoingQueue extends Task {
    /**
     * Taken from QueueManager and shared with other users of that queue, which is why it is
     * read-locked for the snapshot and write-locked for each notification.
     */
    private NotificationQueue mailQueue = null;
    /**
     * Private and static, so one flag covers every instance; it is set on the first authentication
     * failure and never cleared in this class, which keeps later failures out of the log for the
     * rest of the process.
     */
    private static boolean loginFailureLogged = false;

    public OutgoingQueue(String id) {
        super(id);
        this.setTrackTask(true);
        this.mailQueue = QueueManager.getInstance().getNotificationQueue();
        this.setLogExecution(false);
        // The interval is read from the SMTP configuration once, at construction.
        this.setTaskIntervalConfig(ConfigManager.getSmtpConfig().getMailQueueIntervalConfig());
    }

    public boolean runTask() {
        // Returns false without doing any work when another run still holds the task lock, so
        // passes never overlap.
        if(!getTaskLock().tryLock()) {
            return false;
        }
        if (LockManager.getInstance().isShutDownLock()) {
            LogManager.logger.getLog().info("Server shutting down, leaving handling loop");
            return false;
        }

        try {
            if (!ConfigManager.getSmtpConfig().checkConfig()) {
                // The counter is a static on QueueHandler shared across runs. The warning is
                // logged while it is at most 3, so a counter starting at 0 gives four warnings and
                // then silence while SMTP stays unconfigured.
                if (QueueHandler.outgoingQueueWarnings <= 3) {
                    LogManager.logger.getLogMail().warning("SMTP not configured. Skipping MailOutQueue handling");
                    QueueHandler.outgoingQueueWarnings++;
                }
                return false;
            }

            // In a dev environment the pass ends here unless syncMailout is set; in that case it
            // goes on, but the loop below handles only syncData notifications.
            if (RuntimeUtils.getInstance().skipMailout) {
                LogManager.logger.getLogMail().warning("Dev Environment. Skipping MailOutQueue handling");
                if (!RuntimeUtils.getInstance().syncMailout) {
                    return false;
                }
            }
            LogManager.logger.getLogMail().finer("Entering MailQueue handling loop");
            // The shared queue is read-locked only while localQueue is built from it; the loop
            // then walks localQueue and takes the write lock once per notification.
            this.mailQueue.getReadLock(LogManager.logger.getLogMail());
            NotificationQueue localQueue = new NotificationQueue(this.mailQueue);
            this.mailQueue.releaseReadLock(LogManager.logger.getLogMail());
            for (NotificationBase n : localQueue) {
                // Checked for each notification, so a shutdown interrupts a long pass between
                // sends.
                if (LockManager.getInstance().isShutDownLock()) {
                    LogManager.logger.getLog().info("Server shutting down, leaving handling loop");
                    return false;
                }

                if (NotificationTypes.get(n.notificationType) != NotificationTypes.syncData && RuntimeUtils.getInstance().skipMailout) {
                    continue;
                }

                // A notification without a recipient group is retired without being sent. Retiring
                // always uses the same steps in this loop: stamp recordTimestamp, set isSend,
                // persist with saveNotification, then queueRemove and cleanUp.
                if (n.recipientGroupId == null) {
                    n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                    n.isSend = true;
                    QueueManager.getInstance().saveNotification(n);
                    QueueManager.getInstance().queueRemove(n);
                    QueueManager.getInstance().cleanUp(n);
                    continue;
                }

                // agentId keeps the original value. syncData notifications are handled below as
                // server notifications with n.agentId cleared, yet the send call still receives
                // this original id.
                String agentId = n.agentId;
                if (n.notificationType == NotificationTypes.syncData.getValue()) {
                    n.agentId = null;
                }

                // Server route: the group is looked up in the server's contacts only for the log
                // line, and a missing group is not treated as an error here.
                if (StringUtils.isNullOrEmpty(n.agentId)) {
                    components.core.contacts.RecipientGroup group = ContactManager.getInstance().getRecipientGroup(n.recipientGroupId);

                    if (group != null) {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Group: "
                                + group.groupName + " Type: " + NotificationTypes.get(n.notificationType));
                    } else {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Recipients: "
                                + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                    }
                } else {
                    // Agent route: an unknown agent id retires the notification, while an agent
                    // with a database failure only skips it, so it is tried again on a later pass.
                    Agent agent = ServerManager.getInstance().getAgent(n.agentId);
                    if (agent == null) {
                        LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid/Deleted Agent. Bounced NotificationId: " + n.notificationId + " Group: "
                                + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }
                    
                    if(agent.dbFail){
                    	LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Agent has DB failure. Handling of eMails not possible.");
                        continue;
                    }
                    
                    RecipientGroup g = agent.getAgentHandler().getContactHandler().getRecipientGroup(n.recipientGroupId);
                    if (g != null) {
                        LogManager.logger.getLogMail().finer("AgentMail: --> AgentId: " + n.agentId + " Handling NotificationId: " + n.notificationId + " Group: "
                                + agent.getAgentHandler().getContactHandler().getRecipientGroup(n.recipientGroupId).groupName + " Type: " + NotificationTypes.get(n.notificationType));
                    } else {
                        // Only group "0" with the mibWalk type may go on without a group that
                        // resolves. Any other missing group is retried: tryCount is raised and
                        // saved on each pass and, once it exceeds 1000, the notification is
                        // retired. For example, a count of 1000 becomes 1001 and is skipped; the
                        // next pass sees 1001 and bounces it.
                        if (!n.recipientGroupId.equals("0") || n.notificationType != NotificationTypes.mibWalk.getValue()) {
                            if (n.tryCount > 1000) {
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid RecipientGroup. Bounced NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                                n.isSend = true;
                                QueueManager.getInstance().saveNotification(n);
                                QueueManager.getInstance().queueRemove(n);
                                QueueManager.getInstance().cleanUp(n);
                                continue;
                            } else {
                                n.tryCount++;
                                QueueManager.getInstance().saveNotification(n);
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid RecipientGroup. Skipped NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                continue;
                            }
                        } else {
                            LogManager.logger.getLogMail().finer("AgentMail: --> AgentId: " + n.agentId + " Handling NotificationId: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
                        }
                    }
                }

                try {
                    if (LockManager.getInstance().isShutDownLock()) {
                        LogManager.logger.getLog().info("Server shutting down, leaving handling loop");
                        return false;
                    }
                    // The write lock covers checking, sending and retiring this one notification;
                    // the finally below releases it on every exit, including each continue.
                    this.mailQueue.getWriteLock(LogManager.logger.getLogMail());

                    // A failed body check bounces the notification. Group "0" means the address
                    // list in recipients is used, so the log shows masked recipients; otherwise it
                    // shows the group id.
                    if (!n.checkBody()) {
                        if (n.recipientGroupId.equals("0")) {
                            if (StringUtils.isNullOrEmpty(n.agentId)) {
                                LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Recipients: "
                                        + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                            } else {
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Recipients: "
                                        + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        } else {
                            if (StringUtils.isNullOrEmpty(n.agentId)) {
                                LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            } else {
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        }
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }

                    // The attachment check follows the same bounce and logging rules as the body
                    // check.
                    if (!n.checkAttachements()) {
                        if (n.recipientGroupId.equals("0")) {
                            if (StringUtils.isNullOrEmpty(n.agentId)) {
                                LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Recipients: "
                                        + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                            } else {
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Recipients: "
                                        + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        } else {
                            if (StringUtils.isNullOrEmpty(n.agentId)) {
                                LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            } else {
                                LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Group: "
                                        + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        }
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }

                    // The mail is built with n.agentId, which is null for syncData notifications,
                    // while send below gets the saved original agentId.
                    SMTPMail mail = QueueManager.getInstance().getSMTPMail(n, n.agentId);

                    if (!StringUtils.isNullOrEmpty(n.recipients)) {
                        // tryCount is raised before the send attempt, so a send that throws still
                        // counts as a try on this notification object.
                        n.tryCount++;
                        SMTPMailer.getInstance(ConfigManager.getSmtpConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols(), ConfigManager.getNetworkConfig()).send(mail, agentId);
                        // The notification gets a sentDate and is retired only after send returns;
                        // a send exception jumps to the catch blocks instead.
                        n.sentDate = new java.sql.Timestamp(new Date().getTime());
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        if (StringUtils.isNullOrEmpty(n.agentId)) {
                            LogManager.logger.getLogMail().info("NotificationId: " + n.notificationId + " with subject: " + n.subject + " send to:" + maskRecipients(n.recipients));
                        } else {
                            LogManager.logger.getLogMail().info("AgentMail: --> AgentId: " + n.agentId + " NotificationId: " + n.notificationId + " with subject: " + n.subject + " send to:" + maskRecipients(n.recipients));
                        }
                        LogManager.logger.getLogMail().finer("NotificationId: " + n.notificationId + " send and dequeued");
                    } else {
                        if (StringUtils.isNullOrEmpty(n.agentId)) {
                            LogManager.logger.getLogMail().warning("No valid recipients. Skipped NotificationId: " + n.notificationId + " Group: "
                                    + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        } else {
                            LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " No valid recipients. Skipped NotificationId: " + n.notificationId + " Group: "
                                    + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        }
                        // With a createDate the notification waits up to 14 days for recipients.
                        // c1 is createDate plus 14 days and c2 is now, so a notification created
                        // on the 1st is bounced on the first pass after that time on the 15th.
                        // Until then it stays queued unchanged.
                        if (n.createDate != null) {
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.setTime(n.createDate);

                            c1.add(java.util.Calendar.DAY_OF_YEAR, 14);
                            if (c1.before(c2)) {
                                n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                                n.isSend = true;
                                QueueManager.getInstance().saveNotification(n);
                                QueueManager.getInstance().queueRemove(n);
                                QueueManager.getInstance().cleanUp(n);
                                if (StringUtils.isNullOrEmpty(n.agentId)) {
                                    LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 14 days NotificationId: " + n.notificationId + " Group: "
                                            + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                } else {
                                    LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " No valid recipients. Bounced after 14 days NotificationId: " + n.notificationId + " Group: "
                                            + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                }
                            }
                        } else {
                            // Without a createDate the age is counted in passes: tryCount rises by
                            // one per pass, and the notification is bounced once it exceeds 3000,
                            // which is the 3001st pass when counting from 0.
                            n.tryCount++;
                            if (n.tryCount > 3000) {
                                n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                                n.isSend = true;
                                QueueManager.getInstance().saveNotification(n);
                                QueueManager.getInstance().queueRemove(n);
                                QueueManager.getInstance().cleanUp(n);
                                if (StringUtils.isNullOrEmpty(n.agentId)) {
                                    LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 3000 tries NotificationId: " + n.notificationId + " Group: "
                                            + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                } else {
                                    LogManager.logger.getLogMail().warning("AgentMail: --> AgentId: " + n.agentId + " No valid recipients. Bounced after 3000 tries NotificationId: " + n.notificationId + " Group: "
                                            + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                                }
                            }
                        }
                    }
                } catch (javax.mail.AuthenticationFailedException e) {
                    // The static flag reports only the first authentication failure. The
                    // notification is not retired and is tried again on later passes.
                    if (!loginFailureLogged) {
                        ErrorHandler.handleException(e);
                        ErrorHandler.logException(LogManager.logger.getLogMail(), e);
                        loginFailureLogged = true;
                    }
                } catch (Exception e) {
                    ErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
                    LogManager.logger.getLog().severe("Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
                    // Address failures, thrown directly or as the cause, retire the notification;
                    // every other exception leaves it queued for the next pass.
                    if (e.getCause() instanceof com.sun.mail.smtp.SMTPAddressFailedException || e instanceof com.sun.mail.smtp.SMTPAddressFailedException) {
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                    }
                    if (e.getCause() instanceof javax.mail.internet.AddressException || e instanceof javax.mail.internet.AddressException) {
                        n.recordTimestamp = new java.sql.Timestamp(new Date().getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                    }
                } finally {
                    this.mailQueue.releaseWriteLock(LogManager.logger.getLogMail());
                }
            }
        } catch (Exception e) {
            // An exception that escapes the per-notification handling ends the pass here, and the
            // method still returns true.
            ErrorHandler.handleException(e);
            ErrorHandler.logException(LogManager.logger.getLogMail(), e);
        } finally {
            // unlock runs only when this thread holds the lock, which covers the returns inside
            // the try as well as normal completion.
            if(getTaskLock().isHeldByCurrentThread()) {
                getTaskLock().unlock();
            }
        }
        LogManager.logger.getLogMail().finer("Leaving MailQueue handling loop");
        // true follows a finished loop or an exception caught above; skips, shutdown and a busy
        // lock return false.
        return true;
    }


    /**
     * Builds a form of a comma-separated recipient list that can be logged. Each entry is masked
     * on its own by the regex, which replaces the characters it matches with "*", and the results
     * are joined again with commas. recipients must not be null, because split is called on it
     * directly.
     */
    private String maskRecipients(String recipients) {
        String result = "";
        String[] split = recipients.split(",");
        for (String r : split) {
            // A comma is added only once result is non-empty, so there is no leading comma; an
            // entry that masks to an empty string before any non-empty one adds no separator.
            if (!StringUtils.isNullOrEmpty(result)) {
                result += ",";
            }
            result += r.replaceAll("(?<=.{1}).(?=[^@]*?@)|(?:(?<=@.{2})|(?!^)\\G(?=[^@]*$)).(?=.*\\.)", "*");
        }
        return result;
    }
}
