/*
 * Serves an agent's device listings and single devices as JSON once AgentJSON's doGet has checked
 * the agent and login. A listing is built for its first page and kept in the session data handler
 * under the key devices, so later pages are cut from that same filtered, sorted list.
 */
package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

/**
 * The devices of an agent: /devices (type managed, unmanaged or all; filtered, sorted, paged)
 * and /device (one by deviceId).
 */
public class DevicesJSON extends AgentJSON {
	private static final long serialVersionUID = 1L;

	public DevicesJSON(IBackendLogin login) {
		super(login);
	}

	@Override
	protected boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId) throws Exception {
		switch (path) {
		case "/devices":
			DeviceList list = null;
			// later pages of a listing come from the list the first page was cut from
			if (params.start > 0)
				list = agent.getSessionDataHandler().getCache(sessionId, "devices");
			// A start of 0, or no cached list for this session, builds the list anew. For example,
			// start=0 limit=50 rebuilds the list and returns items 0..49, and a following start=50
			// takes the cached list.
			if (list == null) {
				String type = params.getParameter("type");
				// Any type other than managed or unmanaged, including none, takes all print
				// devices.
				list = "managed".equals(type) ? agent.getDeviceHandler().getManagedDevices()
						: "unmanaged".equals(type) ? agent.getDeviceHandler().getUnmanagedDevices() : agent.getDeviceHandler().getPrintDevices();
				list = list.getFiltered(params.filters);
				if (!params.sorts.isEmpty())
					list.sortBy(params.sorts);
				agent.getSessionDataHandler().putCache(sessionId, "devices", list);
			}
			page(result, params, list);
			return true;
		case "/device":
			NetworkDevice device = agent.getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
			if (device == null)
				throw new IllegalArgumentException("Unknown deviceId: " + params.getParameter("deviceId"));
			result.setData(device);
			return true;
		default:
			return false;
		}
	}
}
