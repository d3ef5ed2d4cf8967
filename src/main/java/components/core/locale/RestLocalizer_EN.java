/*
 * English texts, also used by ThreadLocalizer for languages without a localizer.
 */
package components.core.locale;

public class RestLocalizer_EN extends RestLocalizer {
	public RestLocalizer_EN() {
		allManufacturers = "All manufacturers";
		allModels = "All models";
	}
}
