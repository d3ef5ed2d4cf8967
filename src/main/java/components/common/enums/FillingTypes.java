/*
 * Filling kinds stored as their int value. get(3) returns refilled, and an unlisted number such as
 * 7 falls back to unknownFilling.
 */
package components.common.enums;

public enum FillingTypes {
	unknownFilling(0), original(1), compatible(2), refilled(3);

	private final int value;

	FillingTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or unknownFilling. */
	public static FillingTypes get(int value) {
		for (FillingTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return unknownFilling;
	}
}
