/*
 * Holds a printer's counter readings under a read/write lock and finds the newest one, either
 * overall or of one origin.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockList;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.enums.CounterTypes;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** Counter readings of a printer. */
@XmlRootElement
public class PrintCounterList extends ReadWriteLockList<PrintCounter> {

	@XmlTransient
	@JsonIgnore
	public PrintDevice parent;

	public PrintCounterList() {
	}

	public PrintCounterList(PrintDevice parent) {
		this.parent = parent;
	}

	/** The newest reading of any type, or null. */
	public PrintCounter getMaxCounter() throws InterruptedException {
		return getMaxCounter(null);
	}

	/** The newest reading of the given type, or null. */
	public PrintCounter getMaxCounter(CounterTypes type) throws InterruptedException {
		this.getReadLock();
		try {
			PrintCounter max = null;
			for (PrintCounter c : this) {
				// Readings of other types are skipped by comparing the stored int with the type's
				// value, so Manual compares against 1.
				if (type != null && c.counterType != type.getValue())
					continue;
				// A dated reading replaces an undated maximum, but an undated one never replaces
				// an existing maximum. With A undated, B dated and C undated, B is returned, and
				// equal dates keep the earlier entry.
				if (max == null || (c.counterDate != null && (max.counterDate == null || c.counterDate.after(max.counterDate))))
					max = c;
			}
			return max;
		} finally {
			this.releaseReadLock();
		}
	}
}
