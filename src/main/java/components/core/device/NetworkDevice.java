/*
 * Describes one device an agent found, with its location, contract, service and notification
 * settings, and, for printers only, a PrintDevice holding the printer data. Lookups of contacts
 * and the group go through the AgentManager by agentId and ids stored here. These getters are
 * hidden from JSON auto-detection and marked XmlTransient, so serializing a device never triggers
 * them. cloneForSync and copyTo move the public fields by name through SyncObject.copyFields.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.FetchTypes;
import components.core.device.alerts.AlertList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;

import interfaces.common.DeviceData;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A device found in an agent's network; printers carry their printer data in printDevice.
 * JSON holds the fields only (the getters look things up in the agent).
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class NetworkDevice extends SyncObject {

	/**
	 * Selects the agent whose handlers the contact and group getters query; null there makes those
	 * lookups go to the AgentManager with a null id.
	 */
	public String		agentId;
	public String		deviceId;
	@ObjectPropertyChange
	public boolean		managed = false;
	@ObjectPropertyChange
	public boolean		inactive = false;
	@ObjectPropertyChange
	public boolean		isReachable = true;
	public boolean		readOnly = false;
	public String		name = "";
	public String		hostName = "";
	public String		ipAddress = "";
	@ObjectPropertyChange
	public String		macAddress = "";
	public String		manufacturer = "";
	public String		model = "";
	public String		sysDescription = "";
	public String		deviceDescription = "";
	@ObjectPropertyChange
	public String		location = "";
	@ObjectPropertyChange
	public String		building = "";
	@ObjectPropertyChange
	public String		floor = "";
	@ObjectPropertyChange
	public String		room = "";
	@ObjectPropertyChange
	public String		contact = "";
	@ObjectPropertyChange
	public String		servicePartner = "";
	@ObjectPropertyChange
	public String		reference1 = "";
	@ObjectPropertyChange
	public String		reference2 = "";
	@ObjectPropertyChange
	public String		reference3 = "";
	@ObjectPropertyChange
	public String		groupId = "0";
	@ObjectPropertyChange
	public String		contactId = "-1";
	public String		managerId = "-1";
	@ObjectPropertyChange
	public int			contractType = 0;
	@ObjectPropertyChange
	public String		contractNo = "";
	@ObjectPropertyChange
	public String		salesInfo = "";
	@ObjectPropertyChange
	public String		administrationInfo = "";
	@ObjectPropertyChange
	public String		customerInfo = "";
	@ObjectPropertyChange
	public String		serviceInfo = "";
	@ObjectPropertyChange
	public String		serviceInfoShort = "";
	@ObjectPropertyChange
	public int			serviceInfoStatus = 0;
	public int			trackingWarningFlags = 0;
	@ObjectPropertyChange
	public int			extServiceTypes = 0;
	public boolean		fetchColorLevelCounters = false;
	public boolean		fetchExtendedCounters = false;
	/**
	 * Each do* switch starts at the value of FetchTypes.systemDefault and is tracked per property,
	 * so a change on either side syncs on its own.
	 */
	@ObjectPropertyChange
	public int			doCounterClearing = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doCounterNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doContingentWarning = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doContingentNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doContingentClearingNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doSuppliesOrdering = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doSuppliesNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int			doTicketNotification = FetchTypes.systemDefault.getValue();
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	deviceAdded;
	/**
	 * Null for devices that are not printers; isPrinter, cloneForSync and copyTo branch on it.
	 */
	public PrintDevice	printDevice;

	public NetworkDevice() {
	}

	/**
	 * Only this constructor stamps deviceAdded; the no-argument one leaves it null, as
	 * cloneForSync expects, since copyFields then brings over the original's stamp.
	 */
	public NetworkDevice(String agentId) {
		this.agentId = agentId;
		this.deviceAdded = new Timestamp(new Date().getTime());
	}

	@Override
	public String getObjectId() {
		return deviceId;
	}

	public boolean isPrinter() {
		return printDevice != null;
	}

	public boolean isFetchColorLevelCounters() {
		return fetchColorLevelCounters;
	}

	public boolean isFetchExtendedCounters() {
		return fetchExtendedCounters;
	}

	/** The location contact of the device; an empty contact when none is assigned. */
	@XmlTransient
	public Contact getContact() throws InterruptedException {
		// Looks up contactId among the agent's location contacts; an id not found, such as the
		// default "-1" when it is not present there, yields a new empty Contact rather than null.
		Contact c = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(contactId);
		return c != null ? c : new Contact();
	}

	/** The recipient responsible for the device; an empty contact when none is assigned. */
	@XmlTransient
	public Contact getManager() throws InterruptedException {
		// Same lookup pattern as getContact, but in the agent's recipients by managerId.
		Contact c = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(managerId);
		return c != null ? c : new Contact();
	}

	@XmlTransient
	public DeviceGroup getGroup() throws InterruptedException {
		DeviceGroup g = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
		// For an unknown groupId the placeholder keeps that id with an empty name, so getGroupName
		// returns "" rather than failing.
		return g != null ? g : new DeviceGroup(groupId, "");
	}

	@XmlTransient
	public String getGroupName() throws InterruptedException {
		return getGroup().groupName;
	}

	/**
	 * Builds location from building, floor and room when any of them is set. Returns true when
	 * location changed.
	 */
	public boolean updateLocationFromBFR() {
		// Joins the trimmed, non-empty parts with " / "; for example building "A", floor " 2 " and
		// room "" give "A / 2".
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { building, floor, room }) {
			if (part == null || part.trim().isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(" / ");
			sb.append(part.trim());
		}
		// With all three parts empty the current location is kept, and an equal result reports no
		// change.
		if (sb.length() == 0 || sb.toString().equals(location))
			return false;
		location = sb.toString();
		return true;
	}

	/** Copy for the sync: own lists, toners with empty histories; alerts only when withAlerts. */
	public NetworkDevice cloneForSync(boolean force, boolean withAlerts, ObjectChangesList changes, Date lastSync)
			throws InterruptedException {
		// copyFields also copies the printDevice reference, so the printer part is rebuilt below
		// to keep the clone from sharing it.
		NetworkDevice clone = new NetworkDevice();
		copyFields(this, clone);
		if (printDevice != null) {
			clone.printDevice = new PrintDevice(clone);
			// This copies the original's parent, list and contract references into the new
			// printer, so each is replaced right after.
			copyFields(printDevice, clone.printDevice);
			clone.printDevice.parent = clone;
			clone.printDevice.toners = new TonerList(clone.printDevice);
			// Counters are never taken over; the clone's counter list stays empty.
			clone.printDevice.counters = new PrintCounterList(clone.printDevice);
			clone.printDevice.alerts = new AlertList(clone.printDevice);
			clone.printDevice.contract = printDevice.contract.cloneContract();
			// Each toner is copied through cloneToner, which gives it empty histories, and is then
			// reowned by the cloned printer.
			for (Toner t : printDevice.toners) {
				Toner ct = t.cloneToner();
				ct.parent = clone.printDevice;
				clone.printDevice.toners.add(ct);
			}
			// Without withAlerts the clone's alert list stays empty.
			if (withAlerts)
				clone.printDevice.alerts.addAll(printDevice.alerts);
		}
		return clone;
	}

	public void copyTo(DeviceData data) {
		// Printer fields are copied second, so for any field name both classes have, the printer's
		// value ends up in data.
		copyFields(this, data);
		if (printDevice != null)
			copyFields(printDevice, data);
	}
}
