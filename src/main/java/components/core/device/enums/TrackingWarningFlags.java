/*
 * Distinct power-of-two bits, so flags combine by OR: NotReachable with SerialChanged gives 2 | 8
 * = 10.
 */
package components.core.device.enums;

/** Bits of NetworkDevice.trackingWarningFlags. */
public enum TrackingWarningFlags {
	NotScanned(1), NotReachable(2), CounterMissing(4), SerialChanged(8);

	private final int value;

	TrackingWarningFlags(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
