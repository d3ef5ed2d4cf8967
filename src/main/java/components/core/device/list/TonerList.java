package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.enums.TonerTypes;
import components.core.device.PrintDevice;
import components.core.device.Toner;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/** The supplies of a printer. */
@XmlRootElement
public class TonerList extends SyncList<Toner> {

	@XmlTransient
	@JsonIgnore
	public PrintDevice parent;

	public TonerList() {
	}

	public TonerList(PrintDevice parent) {
		this.parent = parent;
	}

	/** The first colorant (toner or ink) of this color (TonerColors value). */
	public Toner getByColor(int tonerColor) throws InterruptedException {
		this.getReadLock();
		try {
			for (Toner t : this)
				if (t.tonerColor == tonerColor && (t.isColorant || t.tonerType == TonerTypes.toner.getValue()
						|| t.tonerType == TonerTypes.ink.getValue()))
					return t;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	/** Supplies whose level is known and at most the given percent (0: empty). */
	private TonerList getByLevel(int maxPercent) throws InterruptedException {
		TonerList res = new TonerList(parent);
		this.getReadLock();
		try {
			for (Toner t : this)
				if (t.tonerLevel >= 0 && t.tonerMaxLevel > 0 && t.tonerLevel * 100L <= (long) maxPercent * t.tonerMaxLevel)
					res.add(t);
			return res;
		} finally {
			this.releaseReadLock();
		}
	}

	public TonerList getEmptyToners() throws InterruptedException {
		return getByLevel(0);
	}

	public TonerList getLowToners() throws InterruptedException {
		TonerList res = getByLevel(LOW_PERCENT);
		res.removeAll(getEmptyToners());
		return res;
	}

	/** Percent of the max level at or below which a supply counts as low. */
	public static final int LOW_PERCENT = 10;
}
