/*
 * Contact kinds stored as their int value. get maps a stored number back to its constant, and an
 * unknown number such as 9 gives Other.
 */
package components.common.contacts;

public enum ContactTypes {
	Client(0), Customer(1), Location(2), Manager(3), Supplier(4), Other(5);

	private final int value;

	ContactTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or Other. */
	public static ContactTypes get(int value) {
		for (ContactTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return Other;
	}
}
