package components.common.scheduler;

/**
 * Units of a task interval.
 */
public enum IntervalUnitEnum {
	Minute(0, "Minute", 60L * 1000),
	Hour(1, "Hour", 60L * 60 * 1000),
	Day(2, "Day", 24L * 60 * 60 * 1000);

	private final int value;
	private final String displayName;
	private final long millis;

	IntervalUnitEnum(int value, String displayName, long millis) {
		this.value = value;
		this.displayName = displayName;
		this.millis = millis;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Length of one unit in milliseconds. */
	public long getMillis() {
		return millis;
	}

	/** The unit of the given value, Day for an unknown one. */
	public static IntervalUnitEnum get(int value) {
		for (IntervalUnitEnum e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		return Day;
	}
}
