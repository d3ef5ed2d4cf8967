package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The extended (vendor specific) counters of one reading; value i belongs to the agent's
 * extended counter name with index i.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCounterRow {

	public String		counterId;
	public List<Long>	values = new ArrayList<Long>();
}
