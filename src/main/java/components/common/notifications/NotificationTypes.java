/*
 * Kinds of notification, with the int codes stored in NotificationBase.notificationType; get maps
 * a stored code back to its constant.
 */
package components.common.notifications;

public enum NotificationTypes {
	unknown(0), suppliesLevel(1), suppliesOrder(2), suppliesOrdered(3), suppliesChange(4),
	suppliesChangeRequest(5), counter(6), counterClearing(7), contingent(8), contingentWarning(9), ticket(10),
	alert(11), service(12), mibWalk(13), newDeviceNotification(14), eventNotification(15), syncData(16);

	private final int value;

	NotificationTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or unknown. */
	public static NotificationTypes get(int value) {
		// Scans all constants in order; an unmatched code such as 99 falls back to unknown rather
		// than failing.
		for (NotificationTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return unknown;
	}
}
