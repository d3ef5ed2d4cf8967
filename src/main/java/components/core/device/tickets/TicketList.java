package components.core.device.tickets;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.list.SyncList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TicketList extends SyncList<Ticket> {

	/** Stores the tickets the other side sent (newer ones overwrite; all when force). */
	public void sync(TicketList tickets, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler,
			boolean force) throws Exception {
		for (Ticket t : tickets)
			agentHandler.getStoreHandler().persistTicket(t, force);
	}
}
