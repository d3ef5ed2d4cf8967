package components.common.store;

/**
 * Database engines a DataStore can run on.
 */
public enum DbEngineTypes {
	HSQLEmbedded(0, "HSQL Embedded");

	private final int value;
	private final String displayName;

	DbEngineTypes(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The engine of the given value, or null. */
	public static DbEngineTypes get(int value) {
		for (DbEngineTypes e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		return null;
	}
}
