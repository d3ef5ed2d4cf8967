package components.core.sync;

import javax.xml.bind.annotation.XmlEnum;

/** How an agent exchanges its sync data with the server. */
@XmlEnum
public enum SyncModes {
	disabled(0, "Disabled"), eMail(1, "eMail"), HTTP(2, "HTTP"), HTTPS(3, "HTTPS");

	private final int value;
	private final String displayValue;

	SyncModes(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/** Unknown values give disabled, so a switch on the result never sees null. */
	public static SyncModes get(int value) {
		for (SyncModes m : values())
			if (m.value == value)
				return m;
		return disabled;
	}
}
