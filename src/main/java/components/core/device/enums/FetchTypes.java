package components.core.device.enums;

import javax.xml.bind.annotation.XmlEnum;

/** Per-device switch of a notification or task: follow the system setting, or force it on or off. */
@XmlEnum
public enum FetchTypes {
	systemDefault(0), enabled(1), disabled(2);

	private final int value;

	FetchTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static FetchTypes get(int value) {
		for (FetchTypes t : values())
			if (t.value == value)
				return t;
		return systemDefault;
	}
}
