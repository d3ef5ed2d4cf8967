package components.base.services;

import java.util.ArrayList;

/** The service links sent to an agent with its sync data. */
public class AgentServiceLinkList extends ArrayList<AgentServiceLink> {

	private static final long serialVersionUID = 1L;
}
