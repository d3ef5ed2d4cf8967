package components.core.device.enums;

import javax.xml.bind.annotation.XmlEnum;

/** Contract a device runs under; 0 is none, 5 and 6 are contracts without supply ordering. */
@XmlEnum
public enum DeviceContractTypes {
	noContract(0, "No Contract"), supplyContract(1, "Supply Contract"), serviceContract(2, "Service Contract"),
	fullServiceContract(3, "Full Service Contract"), pagePriceContract(4, "Page Price Contract"),
	serviceOnlyContract(5, "Service only"), rentalContract(6, "Rental");

	private final int value;
	private final String displayValue;

	DeviceContractTypes(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public static DeviceContractTypes get(int value) {
		for (DeviceContractTypes t : values())
			if (t.value == value)
				return t;
		return noContract;
	}

	/** Looks up by constant name or display text (case-insensitive), or by the number as text. */
	public static DeviceContractTypes getByName(String name) {
		for (DeviceContractTypes t : values())
			if (t.name().equalsIgnoreCase(name.trim()) || t.displayValue.equalsIgnoreCase(name.trim()))
				return t;
		try {
			return get(Integer.parseInt(name.trim()));
		} catch (NumberFormatException e) {
			return noContract;
		}
	}
}
