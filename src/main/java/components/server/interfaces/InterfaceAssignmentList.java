package components.server.interfaces;

import components.server.agentdata.Agent;

import java.util.ArrayList;

/**
 * the list of all interface assigments
 *
 */
public class InterfaceAssignmentList extends ArrayList<components.server.interfaces.InterfaceAssignment> {


	/**
	 * An exact agent id match, ignoring case, wins over "*" wherever each sits in the list. A null
	 * id matches nothing and so falls back to "*". The result is null when neither exists.
	 */
	public InterfaceAssignment getAgentAssigment(String agentId) {
		// search for an agent specific assignment
		for (InterfaceAssignment result : this) {
			if (result.agentId.equalsIgnoreCase(agentId))
				return result;
		}
		
		// if no agent specific assigment was found, use a generic agent assignment
		for (InterfaceAssignment result : this) {
			if (result.agentId.equalsIgnoreCase("*"))
				return result;
		}
		
		// no assignment found for this agent
		return null;
	}
	
	public InterfaceAssignment getAgentAssigment(Agent agent) {
		return getAgentAssigment(agent.agentId);
	}
	
	/**
	 * return the interface assigment for a customer.
	 * (if no customer was found, the generic assignment will be used)
	 *
	 * @param customerNo
	 * @return
	 */
	public InterfaceAssignment getCustomerAsignment(String customerNo) {
		// search for a customer specific assignment
		for (InterfaceAssignment result : this) {
			// Same precedence as the agent lookup: an exact customer number first, then the "*"
			// entry, else null.
			if (result.customerNo.equalsIgnoreCase(customerNo))
				return result;
		}
		
		// if no customer specific assigment was found, use a generic customer assignment
		for (InterfaceAssignment result : this) {
			if (result.customerNo.equalsIgnoreCase("*"))
				return result;
		}
		
		// no assignment found for this customer
		return null;
	}
}
