/*
 * Base type for turning SyncModes values into display text per language.
 */
package components.server.locale;

import components.core.sync.SyncModes;

public abstract class EnumLocalizer {
  public abstract String translate(SyncModes locenum);
}
