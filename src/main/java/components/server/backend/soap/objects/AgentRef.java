/*
 * Wraps a changeable Agent reference whose getter and setter synchronize on the wrapper, so
 * threads sharing it see the latest agent.
 */
package components.server.backend.soap.objects;

import components.server.agentdata.Agent;

public class AgentRef {
	
	private Agent agent;
	
	public synchronized Agent getAgent() {
		return this.agent;
	}
	public synchronized void setAgent(Agent agent) {
		this.agent = agent;
	}
	
	public AgentRef(Agent agent) {
		this.agent = agent;
	}
	
	public AgentRef() {
		
	}

}
