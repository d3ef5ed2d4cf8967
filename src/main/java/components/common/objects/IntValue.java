package components.common.objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An int result with a text to show for it.
 */
@XmlRootElement
public class IntValue {
	public int value;
	public String displayValue;

	public IntValue() {
	}

	public IntValue(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
}
