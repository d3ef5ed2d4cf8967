package components.common.objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A string value with a text to show for it (e.g. an entry of a selection list).
 */
@XmlRootElement
public class StringValue {
	public String value;
	public String displayValue;

	public StringValue() {
	}

	/** The value shown as it is. */
	public StringValue(String value) {
		this(value, value);
	}

	public StringValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
}
