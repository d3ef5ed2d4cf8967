package components.common.net;

public enum NetworkTypeEnum {
	IPV4(0), IPV6(1);

	private final int value;

	NetworkTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or IPV4. */
	public static NetworkTypeEnum get(int value) {
		for (NetworkTypeEnum t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return IPV4;
	}
}
