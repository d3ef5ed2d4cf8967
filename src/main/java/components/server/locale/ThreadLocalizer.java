/*
 * Builds one EnumLocalizer and one RestLocalizer per language code on first use. It caches them in
 * static maps keyed by the upper-cased code, so later requests reuse the same instances. The class
 * to load is named by appending the upper-cased code to the base class name in this package; for
 * example, "de" resolves to EnumLocalizer_DE or RestLocalizer_DE. A load or instantiation failure
 * is passed to ErrorHandler, and the English class is cached in its place. Every public method
 * synchronizes on the class, which guards the shared HashMaps.
 */
package components.server.locale;

import components.base.error.ErrorHandler;
import components.common.locale.SystemLocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the localizers for the language of the current thread.
 * The language is taken from a per-thread locale string, falling back to SystemLocale.
 */
public class ThreadLocalizer {
  private static Map<String, EnumLocalizer> enumLocalizer = new HashMap<>();
  private static Map<String, RestLocalizer> restLocalizer = new HashMap<>();
  /**
   * Holds the calling thread's language code, which setLocaleString stores upper-cased. While it
   * is null on a thread, SystemLocale supplies the language.
   */
  private static ThreadLocal<String>        localeString  = new ThreadLocal<>();

  public static synchronized EnumLocalizer getEnumLocalizer() {
    EnumLocalizer loc;

    String lang = localeString.get();
    loc = null;
    if (lang == null)
      lang = SystemLocale.getLanguage();

    loc = enumLocalizer.get(lang);
    if (loc == null) {
      try {
        // newInstance needs a public no-argument constructor. For example, thread language "FR"
        // with no EnumLocalizer_FR class raises ClassNotFoundException, which leads to the English
        // fallback.
        loc = (EnumLocalizer)Class.forName(ThreadLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new EnumLocalizer_EN();
      }

      // The result, including a fallback, is stored under the upper-cased code. Later lookups with
      // that key reuse it without reflection or another error report.
      setEnumLocalizer(loc, lang);
    }

    return loc;
  }

  public static synchronized EnumLocalizer getEnumLocalizer(String lang) {
    EnumLocalizer loc;

    // A null lang throws NullPointerException here. Case does not matter, because both the lookup
    // and the storage upper-case the code.
    loc = enumLocalizer.get(lang.toUpperCase());
    if (loc == null) {
      try {
        loc = (EnumLocalizer)Class.forName(EnumLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new EnumLocalizer_EN();
      }

      setEnumLocalizer(loc, lang);
    }

    return loc;
  }

  /**
   * Registers or replaces the localizer for a language, so later lookups for that code return it
   * instead of a reflectively built instance.
   */
  public static synchronized void setEnumLocalizer(EnumLocalizer enumLocalizer, String lang) {
    ThreadLocalizer.enumLocalizer.put(lang.toUpperCase(), enumLocalizer);
  }

  public static synchronized RestLocalizer getRestLocalizer() {
    RestLocalizer loc;

    String lang = localeString.get();
    loc = null;
    if (lang == null)
      lang = SystemLocale.getLanguage();

    loc = restLocalizer.get(lang);
    if (loc == null) {
      try {
        loc = (RestLocalizer)Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new RestLocalizer_EN();
      }

      setRestLocalizer(loc, lang);
    }

    return loc;
  }

  /**
   * This method is not synchronized itself. It is only called from the synchronized getters, which
   * already hold the class lock.
   */
  private static void setRestLocalizer(RestLocalizer restLocalizer, String lang) {
    ThreadLocalizer.restLocalizer.put(lang.toUpperCase(), restLocalizer);
  }

  public static synchronized RestLocalizer getRestLocalizer(String lang) {
    RestLocalizer loc;

    loc = restLocalizer.get(lang.toUpperCase());
    if (loc == null) {
      try {
        loc = (RestLocalizer)Class.forName(ThreadLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
      }
      catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
        ErrorHandler.handleException(e);
        loc = new RestLocalizer_EN();
      }

      setRestLocalizer(loc, lang);
    }

    return loc;
  }

  /**
   * Falls back to SystemLocale and stores that language on the current thread, so later calls on
   * this thread skip the SystemLocale lookup.
   */
  public static synchronized String getLocaleString() {
    String loc = localeString.get();
    if (loc == null) {
      loc = SystemLocale.getLanguage();
      setLocaleString(loc);
    }

    return loc;
  }

  public static synchronized void setLocaleString(final String locale) {
    // A null locale throws NullPointerException. The stored value affects only the calling thread.
    localeString.set(locale.toUpperCase());
  }
}
