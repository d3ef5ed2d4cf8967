package components.core.update;

/** Product ids sent with an update request to the update server. */
public enum UpdateProductTypes {
	agentUpdate(1), serverUpdate(2), jreUpdate(3), agentKeyUpdate(4), serverKeyUpdate(5);

	private final int value;

	UpdateProductTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
