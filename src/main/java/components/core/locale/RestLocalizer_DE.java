/*
 * German texts for the device list filters, set in the constructor.
 */
package components.core.locale;

public class RestLocalizer_DE extends RestLocalizer {
	public RestLocalizer_DE() {
		allManufacturers = "Alle Hersteller";
		allModels = "Alle Modelle";
	}
}
