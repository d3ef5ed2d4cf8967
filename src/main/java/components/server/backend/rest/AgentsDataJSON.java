/*
 * Answers the GUI's device calls for one agent as JSON: the device list, a single device, or the
 * device groups. Each request first resolves the agent's device handler among the agents of the
 * logged-in user, then fills a JSONResult by path. Any exception on the way is collected, and the
 * answer becomes an error JSONResult instead. If writing the JSON itself fails, a plain 500 is
 * sent.
 */
package components.server.backend.rest;

import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.core.device.NetworkDevice;
import components.core.interfaces.IDeviceHandler;
import components.server.agentdata.Agent;
import components.server.backend.ServerLocalization;
import components.server.locale.ThreadLocalizer;
import components.server.manager.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The device data of one agent for the GUI (parameter agentId), read from that agent's device
 * handler. Only agents assigned to the logged-in user are reachable.
 */
public class AgentsDataJSON extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Gives the login of the request, whose assigned agents limit which agentId values resolve.
	 */
	public IBackendLogin backendLogin;

	public AgentsDataJSON(IBackendLogin login) {
		backendLogin = login;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		ServerLocalization.setupLocale(req);
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		try {
			RequestParams params = new RequestParams(req);
			result = new JSONResult(req, resp);
			// The agent is resolved before the path is examined, so every call, even an unknown
			// path, first needs a valid agentId.
			IDeviceHandler devices = getDeviceHandler(req, params);
			// String.valueOf turns a missing path into "null", which falls to the default case.
			switch (String.valueOf(path)) {
			case "/devices":
				// managed devices unless managed=false; paged by start and limit
				List<NetworkDevice> list = new ArrayList<>(params.hasParameter("managed") && !Boolean.parseBoolean(params.getParameter("managed"))
						? devices.getUnmanagedDevices() : devices.getManagedDevices());
				// The total counts all matching devices before paging, so the GUI can page through
				// them.
				result.total = list.size();
				// With 25 devices, start 20 and limit 10: end is min(30, 25) = 25, giving the last
				// 5. Start 30 gives from = min(30, 25) = 25, an empty page. A limit of 0 or less
				// returns everything from start.
				int end = params.limit > 0 ? Math.min(params.start + params.limit, list.size()) : list.size();
				result.data = new ArrayList<>(list.subList(Math.min(params.start, end), end));
				break;
			case "/device":
				if (!params.hasParameter("deviceId")) {
					throw new LoggedException("Required Parameters: agentId, deviceId");
				}
				// Managed devices are searched before unmanaged ones; the first device with the id
				// wins.
				NetworkDevice found = find(devices.getManagedDevices(), params.getParameter("deviceId"));
				if (found == null) {
					found = find(devices.getUnmanagedDevices(), params.getParameter("deviceId"));
				}
				if (found == null) {
					throw new LoggedException("Unknown deviceId: " + params.getParameter("deviceId"));
				}
				result.data.add(found);
				break;
			case "/deviceGroups":
				result.data.addAll(devices.getDeviceGroups());
				result.total = result.data.size();
				break;
			default:
				throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
			}
		} catch (Exception ex) {
			errorCollector.handleException(ex);
		}
		try {
			// On error the answer carries success false, the last message and its nested message,
			// and all collected errors as data.
			if (errorCollector.hasError()) {
				JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
				errResult.success = false;
				errResult.message = errorCollector.lastMessage;
				errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
				errResult.setData(errorCollector.getErrors());
				errResult.stream2Json();
			} else {
				result.success = true;
				result.message = "success";
				result.stream2Json();
			}
		} catch (Exception ex) {
			errorCollector.handleException(ex);
			// Reached only when streaming the JSON fails, so the client gets a bare status with
			// the last message instead.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
		}
	}

	/**
	 * The device handler of the requested agent, if the user may see that agent and its data loaded.
	 */
	private IDeviceHandler getDeviceHandler(HttpServletRequest req, RequestParams params) throws Exception {
		String agentId = params.getParameter("agentId");
		if (StringUtils.isNullOrEmpty(agentId)) {
			throw new LoggedException("Required Parameters: agentId");
		}
		// Only the user's agents are searched, so another user's agent is reported as unknown,
		// like one that does not exist.
		Agent agent = ServerManager.getInstance().getAgents().getByUser(backendLogin.getLogin(req)).getByAgentId(agentId);
		if (agent == null) {
			throw new LoggedException("Unknown agentId: " + agentId);
		}
		// An agent whose data failed to load is refused before its handler is fetched.
		if (agent.dbFail) {
			throw new LoggedException("The data of agent " + agentId + " could not be loaded");
		}
		return AgentManager.getInstance().getDeviceHandler(agentId);
	}

	private static NetworkDevice find(List<NetworkDevice> list, String deviceId) {
		// The loop runs over an array copy of the list, and a device with a null id never matches.
		for (NetworkDevice d : list.toArray(new NetworkDevice[0])) {
			if (deviceId.equals(d.deviceId)) {
				return d;
			}
		}
		return null;
	}
}
