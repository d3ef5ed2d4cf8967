/*
 * Holds one supply of a printer with its current level and four histories (levels, orders, changes
 * and change requests), each owned by the toner. Only partId is serialized for the assigned
 * SupplyPart. getPart resolves it lazily from the agent's device handler, and setPart keeps id and
 * cached object in step. cloneToner copies the data with fresh, empty histories. afterUnmarshal
 * restores the owner links after JAXB reading.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.common.enums.TonerTypes;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;

import interfaces.common.SupplyData;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;

/** A supply (toner, ink, drum, waste box ...) of a printer with its level, order and change history. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Toner extends SyncObject {

	/**
	 * Skipped by both JAXB and Jackson; afterUnmarshal restores it for XML only.
	 */
	@XmlTransient
	@JsonIgnore
	public PrintDevice		parent;
	public String			agentId;
	public String			deviceId;
	public String			tonerId;
	public int				tonerIndex = 0;
	public int				colorIndex = 0;
	public int				tonerColor = 0;
	public int				tonerType = 0;
	public int				tonerFillingType = 0;
	public boolean			isColorant = false;
	public String			tonerDescription = "";
	@ObjectPropertyChange
	public String			tonerSerialNo = "";
	public int				tonerMaxLevel = -99999;
	public int				tonerLevel = -99999;
	public String			partId;
	@ObjectPropertyChange
	public String			statusMessageLong = "";
	@ObjectPropertyChange
	public String			statusMessageShort = "";
	@ObjectPropertyChange
	public int				statusMessageValue = 0;
	public TonerLevelList	tonerLevels;
	public TonerOrderList	tonerOrders;
	public TonerChangeList	tonerChanges;
	public TonerChangeList	tonerChangeRequests;
	/**
	 * Private cache of the resolved part; it is not serialized, so after reading it is null and
	 * getPart fills it on first use.
	 */
	private SupplyPart		part;

	public Toner() {
		this(null, null);
	}

	public Toner(PrintDevice parent, String agentId) {
		this.parent = parent;
		this.agentId = agentId;
		// deviceId comes from the printer's NetworkDevice only when both links exist; otherwise it
		// stays null.
		if (parent != null && parent.parent != null)
			this.deviceId = parent.parent.deviceId;
		this.tonerLevels = new TonerLevelList(this);
		this.tonerOrders = new TonerOrderList(this);
		this.tonerChanges = new TonerChangeList(this);
		this.tonerChangeRequests = new TonerChangeList(this);
	}

	@Override
	public String getObjectId() {
		return tonerId;
	}

	public boolean isWasteSupply() {
		return tonerType == TonerTypes.wasteToner.getValue();
	}

	/** The supply part assigned to this toner, looked up in the agent's parts by partId. */
	@XmlTransient
	@JsonIgnore
	public SupplyPart getPart() throws InterruptedException {
		// Looks up only when nothing is cached and both ids are set; a part not found leaves the
		// cache null, so the next call tries again.
		if (part == null && partId != null && agentId != null)
			part = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getById(partId);
		return part;
	}

	/** Assigns a part; null drops the assignment so that it is looked up again. */
	@JsonIgnore
	public void setPart(SupplyPart part) {
		this.part = part;
		// partId follows the object, so a later lookup after reloading finds the same part, and
		// null clears both.
		this.partId = part == null ? null : part.partId;
	}

	/** A copy of the toner data with empty histories. */
	public Toner cloneToner() {
		Toner t = new Toner(parent, agentId);
		// copyFields overwrites every public field, including the four history lists, which are
		// replaced next so the clone never shares them.
		copyFields(this, t);
		t.tonerLevels = new TonerLevelList(t);
		t.tonerOrders = new TonerOrderList(t);
		t.tonerChanges = new TonerChangeList(t);
		t.tonerChangeRequests = new TonerChangeList(t);
		// copyFields skips private fields, so the cached part is carried over by hand.
		t.part = part;
		return t;
	}

	public void copyTo(SupplyData data) {
		copyFields(this, data);
	}

	/** Restores the back links JAXB leaves out. */
	void afterUnmarshal(Unmarshaller u, Object parent) {
		if (parent instanceof PrintDevice)
			this.parent = (PrintDevice) parent;
		// All four history lists get their owner link reset, whatever the enclosing object was.
		tonerLevels.parent = this;
		tonerOrders.parent = this;
		tonerChanges.parent = this;
		tonerChangeRequests.parent = this;
	}
}
