package interfaces.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One counter reading of a device as name/value pairs.
 */
public class CounterData {
	public Date counterDate;
	public List<CounterValue> counterValues = new ArrayList<CounterValue>();
}
