package components.agent.sync;

import java.util.Date;

import javax.mail.Message;

/**
 * A received sync mail and how it is to be marked in the mail store once handled.
 */
public class MarkMailSync {
	public Message markMessage;
	public Date markDate;
	public boolean markHandled = false;
	public boolean markFailed = false;
	public String failedText;
}
