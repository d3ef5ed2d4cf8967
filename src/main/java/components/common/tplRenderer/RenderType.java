/*
 * Output formats, each with a fixed numeric code and its constant name.
 */
package components.common.tplRenderer;

public enum RenderType {
	unknownRenderType(0), csv(1), excel(2), html(3);

	private final int value;

	RenderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}
}
