package components.core.locale;

/**
 * The texts of the device lists and filters, filled by one subclass per language
 * (RestLocalizer_ plus the upper-case language code, with a public no-argument constructor).
 */
public abstract class RestLocalizer {
	public String allManufacturers;
	public String allModels;
}
