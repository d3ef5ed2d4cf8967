package components.agent.notifications;

import components.common.notifications.NotificationBase;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A notification an agent has prepared and hands to the server to send.
 */
@XmlRootElement
public class Notification extends NotificationBase {

	public Notification() {
		super(null);
	}

	public Notification(String agentId) {
		super(agentId);
	}
}
