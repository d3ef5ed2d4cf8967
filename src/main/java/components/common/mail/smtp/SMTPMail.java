package components.common.mail.smtp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A mail to send: sender (from the SMTP properties), recipients, subject, body and attachments.
 * Recipient lists are separated by "," or ";".
 */
public class SMTPMail {
	String from;
	String fromName;
	String to = "";
	String cc = "";
	String subject = "";
	String body = "";
	Date sentDate;
	final List<String[]> attachments = new ArrayList<>();

	public SMTPMail(SMTPProperties props) {
		this.from = props.getSenderAddress();
		this.fromName = props.getSenderName();
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Text or HTML; a body with HTML tags is sent as HTML. */
	public void setBody(String body) {
		this.body = body;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	/** Adds a file, shown in the mail under displayName (the file's name when null). */
	public void addAttachment(String path, String displayName) {
		attachments.add(new String[] { path, displayName });
	}
}
