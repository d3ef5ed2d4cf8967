package components.common.enums;

public enum TonerColors {
	unknownColor(0), black(1), cyan(2), magenta(3), yellow(4), red(5), green(6), blue(7), lightCyan(8),
	lightMagenta(9), gray(10), lightGray(11), photoBlack(12), matteBlack(13);

	private final int value;

	TonerColors(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	/** Returns the constant with this value, or unknownColor. */
	public static TonerColors get(int value) {
		for (TonerColors t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return unknownColor;
	}

	/** Returns the constant with this name (any case), or unknownColor. */
	public static TonerColors get(String name) {
		for (TonerColors t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return unknownColor;
	}
}
