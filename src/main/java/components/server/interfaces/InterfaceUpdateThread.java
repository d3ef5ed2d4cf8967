/*
 * Runs one push on its own thread with a newly built contract: for all agents when the agent is
 * null, otherwise for that agent alone. Failures, including a failed contract setup, are logged,
 * and the results are discarded.
 */
package components.server.interfaces;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.server.agentdata.Agent;

public class InterfaceUpdateThread extends Thread {

	private Agent agent;
	
	public InterfaceUpdateThread(Agent agent) {
		super();
		this.agent = agent;
	}

	@Override
	public void run() {
		try {
			InterfaceContract contract = new InterfaceContract();
			if (agent == null) {
				contract.pushDeviceData();
			} else {
				contract.pushDeviceData(agent, null);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLog(), e);
		}
	}


	
}
