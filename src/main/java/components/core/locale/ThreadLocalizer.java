package components.core.locale;

import components.common.locale.SystemLocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the core texts in the language of the current thread, which AgentLocalization sets per
 * request; without one the system language is used. A language without its own localizer gets
 * English.
 */
public class ThreadLocalizer {
	private static final Map<String, RestLocalizer> restLocalizer = new HashMap<>();
	private static final ThreadLocal<String> localeString = new ThreadLocal<>();

	public static synchronized RestLocalizer getRestLocalizer() {
		String lang = localeString.get();
		if (lang == null)
			lang = SystemLocale.getLanguage().toUpperCase();
		RestLocalizer loc = restLocalizer.get(lang);
		if (loc == null) {
			try {
				loc = (RestLocalizer) Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang)
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				loc = new RestLocalizer_EN();
			}
			restLocalizer.put(lang, loc);
		}
		return loc;
	}

	/** Sets the language of this thread, e.g. "de". */
	public static void setLocaleString(String locale) {
		localeString.set(locale.toUpperCase());
	}
}
