/*
 * Backup intervals with their int codes; get maps a stored code back to its constant and gives
 * none for any unknown code, such as 9.
 */
package components.common.backup;

public enum BackupIntervalEnum {
	none(0), daily(1), weekly(2), monthly(3);

	private final int value;

	BackupIntervalEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or none. */
	public static BackupIntervalEnum get(int value) {
		for (BackupIntervalEnum t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return none;
	}
}
