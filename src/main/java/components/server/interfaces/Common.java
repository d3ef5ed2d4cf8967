/*
 * Static lookups over the agents held by ServerManager.
 */
package components.server.interfaces;

import components.server.agentdata.Agent;
import components.server.manager.ServerManager;

/**
 * Static Interface functions
 */
public class Common {
	/**
	 * Returns the first agent whose contact number exactly equals customerNo, or null if none
	 * matches; agents without a contact number are skipped.
	 */
	public static Agent getAgentByCustomerNo(String customerNo) {
		Agent agent=null;
		for (Agent candidate: ServerManager.getInstance().getAgents()) {
			if (candidate.customer.contactNo!=null && customerNo.equals(candidate.customer.contactNo)) {
				agent=candidate;
				break;
			}
		}
		return agent;
	}
}
