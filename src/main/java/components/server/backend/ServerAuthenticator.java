/*
 * Decides, for each GUI request, whether it may pass, must log in, or is itself a login step, as
 * Jetty's form authenticator. validateRequest sorts the request by path. The key is served and the
 * login page's files stay open. A post to j_security_check checks the password and either logs in
 * or parks the identity under PENDING. A post to j_security_check2 finishes that parked login. Any
 * other request reuses the session identity or is sent to log in. The session carries the shared
 * state (PENDING, __J_AUTHENTICATED, __J_URI), so the second step only works after a first step in
 * the same session.
 */
package components.server.backend;

import components.base.log.LogManager;
import components.base.utils.StringUtils;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.URIUtil;

/**
 * Form login of the GUI. The page under the login path (and its files) is open; it fetches the
 * HMAC key from "login/digest" and posts the HMAC-MD5 of the password to "j_security_check".
 * Logins with an e-mail or SMS second step are kept pending in the session until the one-time
 * password arrives at "j_security_check2" (ServerLoginService.login2). The identity is stored in
 * the session under SessionAuthentication.__J_AUTHENTICATED, where ServerLogin.getLogin reads it.
 */
public class ServerAuthenticator extends FormAuthenticator {
	/**
	 * Session attribute holding the UserIdentity that passed the password but still waits for its
	 * one-time password; a new first step, a completed second step or a dropped code removes it.
	 */
	private static final String PENDING = "components.server.login2.pending";
	private final String loginPath;

	public ServerAuthenticator(String login, String error, boolean dispatch) {
		super(login, error, dispatch);
		// A trailing slash is added so the prefix test and the appended names stay inside the
		// login folder, e.g. "/login" becomes "/login/" and the key path "/login/digest".
		this.loginPath = login.endsWith("/") ? login : login + "/";
	}

	@Override
	public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// A missing URI counts as the root, so the endsWith tests below cannot fail on null.
		String uri = request.getRequestURI() == null ? "/" : request.getRequestURI();
		boolean check = uri.endsWith(__J_SECURITY_CHECK);
		boolean check2 = uri.endsWith(__J_SECURITY_CHECK + "2");
		// Without a mandatory constraint, any request that is not a login post is left to a later,
		// deferred decision.
		if (!mandatory && !check && !check2) {
			return new DeferredAuthentication(this);
		}
		// Servlet path plus path info; it can be null, hence the null checks before each
		// comparison.
		String path = URIUtil.addPaths(request.getServletPath(), request.getPathInfo());
		try {
			// The key is answered before any session is created, and no-store makes each login
			// page fetch the current key.
			if (path != null && path.equals(loginPath + "digest")) {
				response.setContentType("text/plain;charset=US-ASCII");
				response.setHeader("Cache-Control", "no-store");
				response.getWriter().write(((ServerLoginService) _loginService).getAuthDigest());
				return Authentication.SEND_SUCCESS;
			}
			// The login page and its files pass without a check, but the two posts are excluded so
			// they still reach the login steps below.
			if (path != null && path.startsWith(loginPath) && !check && !check2) {
				return Authentication.NOT_CHECKED;
			}
			// A session is always created, because the pending identity, the return URL and the
			// logged-in identity all live in it.
			HttpSession session = request.getSession(true);
			if (check) {
				// Any earlier unfinished second step is dropped, so a new password post starts the
				// login over.
				session.removeAttribute(PENDING);
				String username = request.getParameter(__J_USERNAME);
				UserIdentity user = _loginService.login(username, request.getParameter(__J_PASSWORD), request);
				if (user == null || user == UserIdentity.UNAUTHENTICATED_IDENTITY) {
					LogManager.logger.getLogAuth().warning("GUI login failed for user: " + username);
					return redirect(request, response, loginPath + "?error=1", Authentication.SEND_FAILURE);
				}
				ServerLoginService.KnownUser known = (ServerLoginService.KnownUser) user.getUserPrincipal();
				// The second step is asked only of two-step users without QR login, and only while
				// the backend login is not switched off; everyone else is logged in at once.
				if (known.is2PathAuth() && !known.isQrAuth() && !ServerBackendService.getInstance().backendLogin.isNoLogin()) {
					session.setAttribute(PENDING, user);
					LogManager.logger.getLogAuth().info("GUI login of user: " + username + " waits for the second step");
					return redirect(request, response, loginPath + "?step=2", Authentication.SEND_CONTINUE);
				}
				return authenticated(request, response, session, user);
			}
			if (check2) {
				UserIdentity pending = (UserIdentity) session.getAttribute(PENDING);
				// Without a parked identity login2 is never called, and the step fails like a
				// wrong code.
				UserIdentity user = pending == null ? null : ((ServerLoginService) _loginService).login2(pending, request.getParameter("j_password2"));
				if (user == null) {
					LogManager.logger.getLogAuth().warning("GUI login second step failed" + (pending == null ? "" : " for user: " + pending.getUserPrincipal().getName()));
					// after three wrong codes login2 drops the code: start again
					if (pending == null || StringUtils.isNullOrEmpty(((ServerLoginService.KnownUser) pending.getUserPrincipal()).getUser().twoPassPwd)) {
						session.removeAttribute(PENDING);
						return redirect(request, response, loginPath + "?error=1", Authentication.SEND_FAILURE);
					}
					// The code is still set, so the parked identity stays and the user retries on
					// the step-2 page.
					return redirect(request, response, loginPath + "?step=2&error=1", Authentication.SEND_FAILURE);
				}
				session.removeAttribute(PENDING);
				return authenticated(request, response, session, user);
			}
			// An identity stored by an earlier login is kept only while the login service still
			// validates it; otherwise it is removed and the request is treated as not logged in.
			Authentication auth = (Authentication) session.getAttribute(SessionAuthentication.__J_AUTHENTICATED);
			if (auth instanceof Authentication.User) {
				if (_loginService == null || _loginService.validate(((Authentication.User) auth).getUserIdentity())) {
					return auth;
				}
				session.removeAttribute(SessionAuthentication.__J_AUTHENTICATED);
			}
			if (DeferredAuthentication.isDeferred(response)) {
				return Authentication.UNAUTHENTICATED;
			}
			// data calls get a status, pages go to the login page and come back after it
			if (path != null && (path.startsWith("/json/") || "XMLHttpRequest".equals(request.getHeader("X-Requested-With")))) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return Authentication.SEND_FAILURE;
			}
			String back = request.getRequestURL().toString();
			if (request.getQueryString() != null) {
				back += "?" + request.getQueryString();
			}
			session.setAttribute(__J_URI, back);
			return redirect(request, response, loginPath, Authentication.SEND_CONTINUE);
		} catch (IOException e) {
			throw new ServerAuthException(e);
		}
	}

	/**
	 * Stores the identity where later requests and ServerLogin read it, then redirects to the
	 * remembered URL, removed so it is used once, or to the context root.
	 */
	private Authentication authenticated(HttpServletRequest request, HttpServletResponse response, HttpSession session, UserIdentity user) throws IOException {
		session.setAttribute(SessionAuthentication.__J_AUTHENTICATED, new SessionAuthentication(getAuthMethod(), user, ""));
		LogManager.logger.getLogAuth().info("GUI login of user: " + user.getUserPrincipal().getName());
		String target = (String) session.getAttribute(__J_URI);
		session.removeAttribute(__J_URI);
		if (StringUtils.isNullOrEmpty(target)) {
			target = URIUtil.addPaths(request.getContextPath(), "/");
		}
		response.setContentLength(0);
		response.sendRedirect(response.encodeRedirectURL(target));
		return Authentication.SEND_SUCCESS;
	}

	/**
	 * Targets are relative to the context, e.g. context "/gui" with "/login/?error=1" gives
	 * "/gui/login/?error=1".
	 */
	private Authentication redirect(HttpServletRequest request, HttpServletResponse response, String to, Authentication result) throws IOException {
		response.setContentLength(0);
		response.sendRedirect(response.encodeRedirectURL(URIUtil.addPaths(request.getContextPath(), to)));
		return result;
	}
}
