/*
 * Serves an agent's system config as JSON under /systemConfig through AgentJSON's handle hook. Any
 * other path returns false, which doGet reports as an invalid REST call.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

/**
 * The system config of an agent: /systemConfig.
 */
public class SystemJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public SystemJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) {
		if (!"/systemConfig".equals(path))
			return false;
		result.setData(agent.getConfigHandler().getSystemConfig());
		return true;
	}
}
