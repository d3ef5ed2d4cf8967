package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

/**
 * The login of the web backend: who is logged in on a request.
 */
public interface IBackendLogin {
	/** The user of the request's session, or null. */
	UserLogin getLogin(HttpServletRequest req) throws InterruptedException;

	/** True when the backend runs without login. */
	boolean isNoLogin();

	/** The per-run secret the GUI hashes passwords with. */
	String getHMACDigest();
}
