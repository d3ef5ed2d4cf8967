package components.core.device;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;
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

	public String		agentId;
	public String		deviceId;
	public boolean		managed = false;
	public boolean		inactive = false;
	public boolean		isReachable = true;
	public boolean		readOnly = false;
	public String		name = "";
	public String		hostName = "";
	public String		ipAddress = "";
	public String		macAddress = "";
	public String		manufacturer = "";
	public String		model = "";
	public String		sysDescription = "";
	public String		deviceDescription = "";
	public String		location = "";
	public String		building = "";
	public String		floor = "";
	public String		room = "";
	public String		contact = "";
	public String		servicePartner = "";
	public String		reference1 = "";
	public String		reference2 = "";
	public String		reference3 = "";
	public String		groupId = "0";
	public String		contactId = "-1";
	public String		managerId = "-1";
	public int			contractType = 0;
	public String		contractNo = "";
	public String		salesInfo = "";
	public String		administrationInfo = "";
	public String		customerInfo = "";
	public String		serviceInfo = "";
	public String		serviceInfoShort = "";
	public int			serviceInfoStatus = 0;
	public int			trackingWarningFlags = 0;
	public int			extServiceTypes = 0;
	public boolean		fetchColorLevelCounters = false;
	public boolean		fetchExtendedCounters = false;
	public int			doCounterClearing = FetchTypes.systemDefault.getValue();
	public int			doCounterNotification = FetchTypes.systemDefault.getValue();
	public int			doContingentWarning = FetchTypes.systemDefault.getValue();
	public int			doContingentNotification = FetchTypes.systemDefault.getValue();
	public int			doContingentClearingNotification = FetchTypes.systemDefault.getValue();
	public int			doSuppliesOrdering = FetchTypes.systemDefault.getValue();
	public int			doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
	public int			doSuppliesNotification = FetchTypes.systemDefault.getValue();
	public int			doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
	public int			doTicketNotification = FetchTypes.systemDefault.getValue();
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	deviceAdded;
	public PrintDevice	printDevice;

	public NetworkDevice() {
	}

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
		Contact c = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(contactId);
		return c != null ? c : new Contact();
	}

	/** The recipient responsible for the device; an empty contact when none is assigned. */
	@XmlTransient
	public Contact getManager() throws InterruptedException {
		Contact c = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(managerId);
		return c != null ? c : new Contact();
	}

	@XmlTransient
	public DeviceGroup getGroup() throws InterruptedException {
		DeviceGroup g = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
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
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { building, floor, room }) {
			if (part == null || part.trim().isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(" / ");
			sb.append(part.trim());
		}
		if (sb.length() == 0 || sb.toString().equals(location))
			return false;
		location = sb.toString();
		return true;
	}

	/** Copy for the sync: own lists, toners with empty histories; alerts only when withAlerts. */
	public NetworkDevice cloneForSync(boolean force, boolean withAlerts, ObjectChangesList changes, Date lastSync)
			throws InterruptedException {
		NetworkDevice clone = new NetworkDevice();
		copyFields(this, clone);
		if (printDevice != null) {
			clone.printDevice = new PrintDevice(clone);
			copyFields(printDevice, clone.printDevice);
			clone.printDevice.parent = clone;
			clone.printDevice.toners = new TonerList(clone.printDevice);
			clone.printDevice.counters = new PrintCounterList(clone.printDevice);
			clone.printDevice.alerts = new AlertList(clone.printDevice);
			clone.printDevice.contract = printDevice.contract.cloneContract();
			for (Toner t : printDevice.toners) {
				Toner ct = t.cloneToner();
				ct.parent = clone.printDevice;
				clone.printDevice.toners.add(ct);
			}
			if (withAlerts)
				clone.printDevice.alerts.addAll(printDevice.alerts);
		}
		return clone;
	}

	public void copyTo(DeviceData data) {
		copyFields(this, data);
		if (printDevice != null)
			copyFields(printDevice, data);
	}
}
