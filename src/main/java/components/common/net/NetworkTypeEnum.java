/*
 * Address family of a Network entry, with an int code: IPV4 is 0 and IPV6 is 1.
 */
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
}
