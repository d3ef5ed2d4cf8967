package components.agent.sync;

import components.core.device.alerts.AlertList;
import components.core.device.tickets.Ticket;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A single ticket (with the alerts of its device) pushed by an agent.
 */
@XmlRootElement
public class TicketSyncData {
	public String agentId;
	public Ticket ticket;
	public AlertList alerts;
}
