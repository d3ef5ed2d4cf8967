/*
 * Maps a numeric toner type to the consumable kind the hub expects, with each constant carrying
 * the text sent for it.
 */
package interfaces.evatic;

import components.common.enums.TonerTypes;

/**
 * Consumable kinds as the service hub names them.
 */
public enum ConsumableType {
	Toner("Toner"), Ink("Ink"), Drum("Drum"), Developer("Developer"), Fuser("Fuser"), WasteToner("Waste Toner Box"),
	TransferBelt("Transfer Belt"), MaintenanceKit("Maintenance Kit"), Staples("Staples"), Other("Other");

	private final String name;

	ConsumableType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The hub's kind of a TonerTypes value. */
	public static ConsumableType getByTonerType(int tonerType) {
		// Only the nine listed TonerTypes have a kind of their own, and every other value falls to
		// Other.
		switch (TonerTypes.get(tonerType)) {
		case toner: return Toner;
		case ink: return Ink;
		case drum: return Drum;
		case developer: return Developer;
		case fuser: return Fuser;
		case wasteToner: return WasteToner;
		case transferBelt: return TransferBelt;
		case maintenanceKit: return MaintenanceKit;
		case staples: return Staples;
		default: return Other;
		}
	}
}
