/*
 * Event kinds stored as their int value. There is no lookup from a stored number back to its
 * constant.
 */
package components.common.events;

public enum FleetEventTypes {
	unknownEvent(0), deviceAdded(1), deviceDeleted(2), deviceNotAccessible(3), deviceValidation(4),
	changeSuppressed(5), orderSuppressed(6), inconsistentLevelDown(7), inconsistentLevelUp(8);

	private final int value;

	FleetEventTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}
}
