package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.common.objects.StringValue;
import components.core.device.PrintCounter;
import components.core.device.TCounterName;
import components.core.device.TCounterRow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/** Names of the extended counters of an agent. */
@XmlRootElement
public class TCounterNameList extends ReadWriteLockList<TCounterName> {

	public String getName(int index) throws InterruptedException {
		this.getReadLock();
		try {
			for (TCounterName n : this)
				if (n.counterIndex == index)
					return n.counterName;
			return "Counter " + index;
		} finally {
			this.releaseReadLock();
		}
	}

	/** The extended counters of a reading as name/value pairs (missing values are left out). */
	public List<StringValue> getVerticalValues(PrintCounter counter, TCounterRow row) throws InterruptedException {
		List<StringValue> res = new ArrayList<StringValue>();
		for (int i = 0; i < row.values.size(); i++) {
			Long v = row.values.get(i);
			if (v != null && v != -99999)
				res.add(new StringValue(String.valueOf(v), getName(i)));
		}
		return res;
	}

	/** Takes over the names of the other side. */
	public void sync(TCounterNameList names) throws InterruptedException {
		this.getWriteLock();
		try {
			this.clear();
			this.addAll(names);
		} finally {
			this.releaseWriteLock();
		}
	}
}
