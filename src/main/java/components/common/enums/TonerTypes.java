package components.common.enums;

public enum TonerTypes {
	unknownType(0), toner(1), ink(2), drum(3), developer(4), fuser(5), wasteToner(6), transferBelt(7),
	maintenanceKit(8), staples(9);

	private final int value;

	TonerTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or unknownType. */
	public static TonerTypes get(int value) {
		for (TonerTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return unknownType;
	}

	/** Returns the constant with this name (any case), or unknownType. */
	public static TonerTypes get(String name) {
		for (TonerTypes t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return unknownType;
	}
}
