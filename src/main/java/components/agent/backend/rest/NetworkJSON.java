/*
 * Serves an agent's network scan config and the unmanaged devices its scans found as JSON through
 * AgentJSON's handle hook. Scan results are filtered and sorted anew on each request, then paged.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.device.list.DeviceList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Network scanning of an agent: /scanSettings (its network config) and /scanResults (the
 * devices its scans found that are not managed, newest first).
 */
public class NetworkJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public NetworkJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) throws Exception {
		switch (path) {
		case "/scanSettings":
			result.setData(agent.getConfigHandler().getNetworkConfig());
			return true;
		case "/scanResults":
			DeviceList found = agent.getDeviceHandler().getUnmanagedDevices().getFiltered(params.filters);
			// Without a requested sort the results are ordered by deviceAdded descending, so the
			// newest come first. Any sort given in the request replaces this default entirely.
			Map<String, String> sort = params.sorts.isEmpty() ? new LinkedHashMap<String, String>(Collections.singletonMap("deviceAdded", "DESC"))
					: params.sorts;
			found.sortBy(sort);
			page(result, params, found);
			return true;
		default:
			return false;
		}
	}
}
