/*
 * Serves an agent's device definitions under /definitions as one paged JSON listing. AgentJSON's
 * doGet resolves the agent and the login first, then calls handle and writes the result.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

/**
 * The device definitions (model files) of an agent: /definitions.
 */
public class DefinitionsJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public DefinitionsJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) {
		// Any other path returns false, which doGet turns into an invalid REST call error.
		if (!"/definitions".equals(path))
			return false;
		page(result, params, agent.getDefinitionHandler().getDefinitions());
		return true;
	}
}
