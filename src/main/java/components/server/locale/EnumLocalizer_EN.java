/*
 * English texts for SyncModes: eMail gets a label, and any other value maps to an empty string.
 */
package components.server.locale;

import components.core.sync.SyncModes;

public class EnumLocalizer_EN extends EnumLocalizer {

  public String translate(SyncModes locenum) {
    // A null mode makes this switch throw NullPointerException instead of reaching default.
    switch (locenum) {
      case eMail:   return "Sync by eMail";

      default:
        return "";
    }
  }
}
