package components.core.backend;

import components.core.locale.ThreadLocalizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets the language of the core texts for the thread handling a request.
 */
public class AgentLocalization {

	/** Takes the language of the request's locale; "de-AT" gives "de". */
	public static void setupLocale(HttpServletRequest req) {
		ThreadLocalizer.setLocaleString(req.getLocale().getLanguage());
	}
}
