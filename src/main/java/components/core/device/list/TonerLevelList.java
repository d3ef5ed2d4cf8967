/*
 * Holds a supply's level readings under a read/write lock; getMaxLevel returns the newest one.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockList;
import components.core.device.Toner;
import components.core.device.TonerLevel;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** Level readings of a supply. */
@XmlRootElement
public class TonerLevelList extends ReadWriteLockList<TonerLevel> {

	@XmlTransient
	@JsonIgnore
	public Toner parent;

	public TonerLevelList() {
	}

	public TonerLevelList(Toner parent) {
		this.parent = parent;
	}

	/** The newest reading, or null when there is none. */
	public TonerLevel getMaxLevel() throws InterruptedException {
		this.getReadLock();
		try {
			TonerLevel max = null;
			// Dated readings beat undated ones, later dates beat earlier ones, and equal dates
			// keep the first. If no reading has a date, the first in the list is returned.
			for (TonerLevel l : this)
				if (max == null || (l.tonerLevelDate != null && (max.tonerLevelDate == null || l.tonerLevelDate.after(max.tonerLevelDate))))
					max = l;
			return max;
		} finally {
			this.releaseReadLock();
		}
	}
}
