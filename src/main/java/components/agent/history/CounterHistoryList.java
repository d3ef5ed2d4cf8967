package components.agent.history;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Counter history of an agent's devices, with flags telling which extra counters it holds.
 */
@XmlRootElement
@XmlSeeAlso(TCounterHistory.class)
public class CounterHistoryList {
	public boolean incColorLevels = false;
	public boolean incTCounters = false;
	public List<CounterHistory> counters = new ArrayList<CounterHistory>();

	public void add(Object counter) {
		counters.add((CounterHistory) counter);
	}
}
