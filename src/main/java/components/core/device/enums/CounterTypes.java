/*
 * Numbers the origins of counter records; getValue gives the int stored in a counter's
 * counterType.
 */
package components.core.device.enums;

/** Origin of a counter record. */
public enum CounterTypes {
	ReadOut(0), Manual(1), Calculated(2), Clearing(3);

	private final int value;

	CounterTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
