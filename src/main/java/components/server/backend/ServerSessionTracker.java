/*
 * Extends the base session tracker to log each web session's creation and destruction. When a
 * session ends, it also asks every agent with a session data handler to drop the cache held for
 * that session id.
 */
package components.server.backend;

import components.base.log.LogManager;
import components.common.backend.SessionTracker;
import components.server.agentdata.Agent;
import components.server.manager.ServerManager;

import javax.servlet.http.HttpSessionEvent;

public class ServerSessionTracker extends SessionTracker {

	public ServerSessionTracker(String tempDir) {
		super(tempDir);
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sevent) {
		// The base class runs first; then each agent's handler is skipped if null, otherwise its
		// cache for this id is destroyed.
		super.sessionDestroyed(sevent);
		LogManager.logger.getLog().info("Web Session id: " + sevent.getSession().getId() + " destroyed.");
		for (Agent agent : ServerManager.getInstance().getAgents()) {
			if (agent.getAgentHandler().getSessionDataHandler() != null)
				agent.getAgentHandler().getSessionDataHandler().destroyCache(sevent.getSession().getId());
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent sevent) {
		super.sessionCreated(sevent);
		LogManager.logger.getLog().info("Web Session id: " + sevent.getSession().getId() + " created.");
	}

}
