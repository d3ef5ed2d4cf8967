/*
 * Sets the locale string that ThreadLocalizer keeps for the current thread, taken from the
 * request's preferred language, from a given string, or fixed to EN for enum and REST output.
 */
package components.server.backend;

import components.server.locale.ThreadLocalizer;

import javax.servlet.http.HttpServletRequest;

public class ServerLocalization {
  public static void setupLocale(HttpServletRequest req) {
    String locale = req.getLocale().getLanguage();
    setupLocale(locale);
  }

  public static void setupLocale(String locale) {
    ThreadLocalizer.setLocaleString(locale);
  }

  public static void setupDefaultEnumLocale() {
    ThreadLocalizer.setLocaleString("EN");
  }

  public static void setupDefaultRestLocale() {
    ThreadLocalizer.setLocaleString("EN");
  }
}
