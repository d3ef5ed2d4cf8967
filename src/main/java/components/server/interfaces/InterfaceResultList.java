/*
 * A list of push results with lookups by agent id or customer number; both compare ignoring case
 * and return the first match, or null when there is none.
 */
package components.server.interfaces;

import components.server.agentdata.Agent;

import java.util.ArrayList;

public class InterfaceResultList extends ArrayList<InterfaceResult> {

	public InterfaceResult getAgentResult(String agentId) {
		for (InterfaceResult ir : this) {
			if (ir.agentId.equalsIgnoreCase(agentId)) return ir;
		}
		return null;
	}

	public InterfaceResult getAgentResult(Agent agent) {
		return getAgentResult(agent.agentId);
	}
	
	public InterfaceResult getCustomerResult(String customerNo) {
		for (InterfaceResult ir : this) {
			if (ir.customerNo.equalsIgnoreCase(customerNo)) return ir;
		}
		return null;
	}

}
