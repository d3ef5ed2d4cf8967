package components.core.update;

/** Product ids sent with an update request (the codes LicenseManager.buildUpdateRequest and UpdateCheck test). */
public enum UpdateProductTypes {
	serverUpdate(4), serverKeyUpdate(5), jreUpdate(98);

	private final int value;

	UpdateProductTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
