package components.agent.history;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A counter history entry that also carries the device's extended (T) counters in tCounters.
 */
@XmlRootElement
public class TCounterHistory extends CounterHistory {
}
