package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Name of the extended counter with the given index. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCounterName {

	public int		counterIndex;
	public String	counterName;

	public TCounterName() {
	}

	public TCounterName(int counterIndex, String counterName) {
		this.counterIndex = counterIndex;
		this.counterName = counterName;
	}
}
