/*
 * German texts for SyncModes: eMail gets a label, and any other value maps to an empty string.
 */
package components.server.locale;

import components.core.sync.SyncModes;

public class EnumLocalizer_DE extends EnumLocalizer {

  public String translate(SyncModes locenum) {
    switch (locenum) {
      case eMail:   return "Synchronisiere über eMail";

      default:
        return "";
    }
  }
}
