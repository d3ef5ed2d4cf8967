/*
 * Maps a numeric toner colour to the colorant the hub expects, with each constant carrying its
 * display text.
 */
package interfaces.evatic;

import components.common.enums.TonerColors;

/**
 * Colorants as the service hub names them.
 */
public enum ConsumableColorantType {
	Black("Black"), Cyan("Cyan"), Magenta("Magenta"), Yellow("Yellow"), Red("Red"), Green("Green"), Blue("Blue"),
	LightCyan("Light Cyan"), LightMagenta("Light Magenta"), Gray("Gray"), LightGray("Light Gray"),
	PhotoBlack("Photo Black"), MatteBlack("Matte Black"), Unknown("Unknown");

	private final String color;

	ConsumableColorantType(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	/** The hub's colorant of a TonerColors value. */
	public static ConsumableColorantType get(int tonerColor) {
		// Compares the constant names, not the display texts, with the TonerColors name, ignoring
		// case. If nothing matches, the result is Unknown.
		TonerColors c = TonerColors.get(tonerColor);
		for (ConsumableColorantType t : values()) {
			if (t.name().equalsIgnoreCase(c.getName())) return t;
		}
		return Unknown;
	}
}
