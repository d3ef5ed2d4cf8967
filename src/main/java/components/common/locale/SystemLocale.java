package components.common.locale;

import java.util.Locale;

/**
 * The language of the machine the server runs on.
 */
public class SystemLocale {

	/** Two letter language code of the default locale, e.g. "de" or "en". */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
