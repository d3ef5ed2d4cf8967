package components.base.license;

import java.util.Calendar;

/** Units of a key's runtime. The order is part of the key format (LicenseKey): append only. */
public enum RuntimeUnits {
	Days(Calendar.DAY_OF_YEAR), Months(Calendar.MONTH), Years(Calendar.YEAR);

	public final int calendarField;

	RuntimeUnits(int calendarField) {
		this.calendarField = calendarField;
	}
}
