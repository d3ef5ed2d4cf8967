package components.core.device.enums;

import components.common.objects.IntValue;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum as the value/displayValue list the GUI's combo boxes take. The value is the enum's
 * getValue() (its ordinal if it has none), the display text the first of getDisplayValue or
 * getDisplayName (for the language, then without), getName, or the constant's name.
 */
public class EnumContainer {

	private final List<IntValue> enums = new ArrayList<IntValue>();

	public EnumContainer(Enum<?>[] values) {
		this(values, null);
	}

	public EnumContainer(Enum<?>[] values, String locale) {
		for (Enum<?> e : values)
			enums.add(new IntValue(valueOf(e), nameOf(e, locale)));
	}

	public List<IntValue> getEnums() {
		return enums;
	}

	private static int valueOf(Enum<?> e) {
		try {
			return ((Number) e.getClass().getMethod("getValue").invoke(e)).intValue();
		} catch (ReflectiveOperationException ex) {
			return e.ordinal();
		}
	}

	/** The first text method the enum has: localised display value or name, then the plain ones. */
	private static String nameOf(Enum<?> e, String locale) {
		for (String m : new String[] { "getDisplayValue", "getDisplayName" }) {
			if (locale != null) {
				try {
					return String.valueOf(e.getClass().getMethod(m, String.class).invoke(e, locale));
				} catch (ReflectiveOperationException ex) {
					// no localised variant
				}
			}
		}
		for (String m : new String[] { "getDisplayValue", "getDisplayName", "getName" }) {
			try {
				return String.valueOf(e.getClass().getMethod(m).invoke(e));
			} catch (ReflectiveOperationException ex) {
				// try the next one
			}
		}
		return e.name();
	}
}
