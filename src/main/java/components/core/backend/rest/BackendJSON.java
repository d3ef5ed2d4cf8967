package components.core.backend.rest;

import components.base.error.ErrorCollector;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.IBackendService;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.backend.AgentLocalization;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * What the GUI asks of the backend itself (at /json/backend/*):
 * <ul>
 * <li>/digest: the key the GUI hashes passwords with (HMAC)
 * <li>/login: the logged-in user with his rights (without password)
 * <li>/logout: ends the session
 * <li>/keepAlive: keeps the session open; data is true while the backend runs
 * </ul>
 */
public class BackendJSON extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final transient IBackendLogin backendLogin;
	private final transient IBackendService backendService;

	public BackendJSON(IBackendLogin backendLogin, IBackendService backendService) {
		super();
		this.backendLogin = backendLogin;
		this.backendService = backendService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AgentLocalization.setupLocale(req);
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<Object> result = new JSONResult<>(req, resp);
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		try {
			switch (path) {
			case "/digest":
				result.addData(backendLogin.getHMACDigest());
				break;
			case "/login":
				UserLogin login = backendLogin.getLogin(req);
				if (login == null)
					throw new Exception("Not logged in");
				// a copy, so that the password does not leave the server
				login = login.clone();
				login.userPassword = "";
				login.twoPassPwd = "";
				result.addData(login);
				break;
			case "/logout":
				HttpSession session = req.getSession(false);
				if (session != null) {
					UserLogin user = backendLogin.getLogin(req);
					if (user != null)
						LogManager.logger.getLog().info("GUI logout of user: " + user.userLogin);
					session.invalidate();
				}
				break;
			case "/keepAlive":
				// the session was touched by this request already
				result.addData(backendService.isStarted());
				break;
			default:
				throw new Exception("Invalid call: " + path);
			}
		} catch (Exception e) {
			// a wrong call or no login: answered, not logged
			errorCollector.handleException(e, false);
		}
		try {
			result.success = !errorCollector.hasError();
			result.message = result.success ? "success" : errorCollector.lastMessage;
			if (!result.success && StringUtils.isNullOrEmpty(result.message))
				result.message = "error";
			result.stream2Json();
		} catch (Exception e) {
			errorCollector.handleException(e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
