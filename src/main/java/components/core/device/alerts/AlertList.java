/*
 * Holds a printer's current alerts under a read/write lock. sync swaps in the device's state and
 * points each alert at this list's printer, while the critical and non-critical queries copy
 * matching alerts into new lists that share the same parent.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockList;
import components.core.device.DeviceAlert;
import components.core.device.PrintDevice;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** The current alerts of a printer. */
@XmlRootElement
public class AlertList extends ReadWriteLockList<DeviceAlert> {

	/**
	 * Kept out of XML and JSON so the back reference to the printer is not written out.
	 */
	@XmlTransient
	@JsonIgnore
	public PrintDevice parent;

	public AlertList() {
	}

	public AlertList(PrintDevice parent) {
		this.parent = parent;
	}

	/** Replaces the alerts by the given ones (the device's current state). */
	public void sync(AlertList alerts) throws InterruptedException {
		this.getWriteLock();
		try {
			this.clear();
			for (DeviceAlert a : alerts) {
				// Incoming alerts belong to another list, so their parent is set to this printer
				// before they are added.
				a.parent = parent;
				this.add(a);
			}
		} finally {
			this.releaseWriteLock();
		}
	}

	public AlertList getCriticalAlerts(boolean includeHandled) throws InterruptedException {
		return select(true, includeHandled);
	}

	public AlertList getNonCriticalAlerts(boolean includeHandled) throws InterruptedException {
		return select(false, includeHandled);
	}

	private AlertList select(boolean critical, boolean includeHandled) throws InterruptedException {
		AlertList res = new AlertList(parent);
		this.getReadLock();
		try {
			for (DeviceAlert a : this)
				if (a.alertCritical == critical && (includeHandled || !a.alertHandled))
					res.add(a);
			return res;
		} finally {
			this.releaseReadLock();
		}
	}
}
