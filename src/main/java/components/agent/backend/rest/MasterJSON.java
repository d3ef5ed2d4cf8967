/*
 * Serves an agent's locations, device groups and contacts as JSON through AgentJSON's handle hook.
 * Locations and groups are paged; the contacts are sent as one two-element list.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.mapper.JSONMapper;
import components.core.contacts.Client;

import java.util.Arrays;

/**
 * Master data of an agent: /locations, /groups (device groups) and /customers (the agent's
 * customer and client, without logins).
 */
public class MasterJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public MasterJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) throws Exception {
		switch (path) {
		case "/locations":
			page(result, params, agent.getContactHandler().getLocations());
			return true;
		case "/groups":
			page(result, params, agent.getDeviceHandler().getDeviceGroups());
			return true;
		case "/customers":
			// The client is copied through a JSON round trip, so clearing its logins below changes
			// only the copy and not the client the contact handler holds.
			Client client = (Client) JSONMapper.fromJSON(JSONMapper.toJSON(agent.getContactHandler().getClient()), Client.class);
			client.logins.clear();
			// The customer comes first and the login-free client copy second.
			result.setData(Arrays.asList(agent.getContactHandler().getCustomerSafe(), client));
			return true;
		default:
			return false;
		}
	}
}
