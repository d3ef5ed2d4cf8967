package components.agent.backend.rest;

import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogManager;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the JSON servlets over one agent's data: finds the agent named by the agentId
 * parameter, checks that the login may see it, lets the subclass answer the path and writes
 * the result (or the errors) as JSON, as the server's JSON servlets do.
 */
abstract class AgentJSON extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected final transient IBackendLogin backendLogin;

	protected AgentJSON(IBackendLogin login) {
		backendLogin = login;
	}

	/** Fills result for path (sessionId: the web session, for per-session caches); false when the path is unknown. */
	protected abstract boolean handle(String path, RequestParams params, IAgentHandlers agent, UserLogin login, JSONResult<Object> result,
			String sessionId)
			throws Exception;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<Object> result = new JSONResult<Object>(req, resp);
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		try {
			RequestParams params = new RequestParams(req);
			UserLogin login = backendLogin.getLogin(req);
			if (login == null && !backendLogin.isNoLogin())
				throw new SecurityException("Not logged in.");
			IAgentHandlers agent = AgentManager.getInstance().getAgentHandlerHolder(params.agentId);
			if (agent == null)
				throw new IllegalArgumentException("Unknown AgentId: " + params.agentId);
			if (login != null && login.hasAgents() && !login.getAgentIds().contains(params.agentId))
				throw new SecurityException("Access to Agent " + params.agentId + " denied.");
			if (!handle(path, params, agent, login, result, req.getSession(true).getId()))
				throw new IllegalArgumentException("Invalid REST call: " + path);
		} catch (Exception ex) {
			errorCollector.handleException(ex, !(ex instanceof SecurityException || ex instanceof IllegalArgumentException));
		}
		try {
			if (errorCollector.hasError()) {
				JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
				errResult.success = false;
				errResult.message = errorCollector.lastMessage;
				errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
				errResult.setData(errorCollector.getErrors());
				errResult.stream2Json();
			} else {
				result.success = !result.failed;
				if (result.message == null || result.message.isEmpty())
					result.message = "success";
				result.stream2Json();
			}
		} catch (Exception ex) {
			errorCollector.handleException(ex);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
		}
	}

	/** Puts the page start..start+limit of list into result, total = the whole list. */
	protected static void page(JSONResult<Object> result, RequestParams params, List<?> list) {
		result.total = list.size();
		int start = Math.min(params.start, list.size());
		int end = (int) Math.min((long) start + params.limit, list.size());
		result.setData(list.subList(start, end));
	}

	/** The sort of the request as SQL order list ("field ASC, ..."), only plain field names. */
	protected static String order(RequestParams params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> s : params.sorts.entrySet()) {
			if (!s.getKey().matches("[A-Za-z0-9_.]+"))
				continue;
			sb.append(sb.length() == 0 ? "" : ", ").append(s.getKey()).append("DESC".equals(s.getValue()) ? " DESC" : " ASC");
		}
		return sb.toString();
	}
}
