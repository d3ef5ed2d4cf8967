/*
 * Serves an agent's notification config, recipients, recipient groups and order runs as JSON
 * through AgentJSON's handle hook. The three lists are paged with the request's start and limit;
 * the config is sent whole.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

/**
 * Notification data of an agent: /notificationConfig, /recipients, /recipientGroups and
 * /orderRuns.
 */
public class NotificationsJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public NotificationsJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) {
		switch (path) {
		case "/notificationConfig":
			result.setData(agent.getConfigHandler().getNotificationConfig());
			return true;
		case "/recipients":
			page(result, params, agent.getContactHandler().getRecipients());
			return true;
		case "/recipientGroups":
			page(result, params, agent.getContactHandler().getRecipientGroups());
			return true;
		case "/orderRuns":
			page(result, params, agent.getNotificationHandler().getOrderRuns());
			return true;
		default:
			// An unknown path returns false, which doGet reports as an invalid REST call.
			return false;
		}
	}
}
