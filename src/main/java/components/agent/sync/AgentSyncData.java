/*
 * One JAXB-mapped XML document carries all data of a single sync: a header, the agent's details
 * and configs, and the variable lists of contacts, devices, orders, tickets, events and commands.
 * saveList writes it as the data file of a sync archive and loadList reads it back, decrypting
 * with the class key when the crypted flag is set; this is AES-GCM through Utils, with the IV
 * stored in front. Fields marked XmlTransient are local paths and flags that never go into the
 * file. loadList fills several of them itself after parsing, so readers need not check for null.
 */
package components.agent.sync;

import components.base.mapper.TimestampAdapter;
import components.base.cipher.Utils;
import components.base.mapper.XMLMapper;
import components.base.services.AgentServiceLinkList;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.DeviceContract;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterNameList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEventList;
import components.core.sync.RemoteCommandList;
import components.core.sync.ThinAgentClientList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The data exchanged with an agent on each sync: what the agent sends up, and what the server
 * sends down. Written as the XML data file inside the sync archive.
 */
@XmlRootElement
public class AgentSyncData {
	// key for data files of archives with the second crypt level (agentdata_2_)
	private static final String dataCryptKey = "SYNC_DATA_CRYPT_KEY_PLACEHOLDER";

	// sync header
	public String agentId;
	public String syncId;
	public String serverId;
	public long syncJobId;
	public int syncVersion;
	public String syncRequiredVersion;
	public String serverVersion;
	/**
	 * TimestampAdapter converts this and the two following timestamps to and from their XML form.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp syncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDownSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastUpSync;
	/**
	 * JAXB creates the object through its no-arg constructor, so a missing element leaves these
	 * flags false.
	 */
	public boolean forced = false;
	public boolean requestFullUpdate = false;
	public int historyDays;
	public boolean widgetServiceBooked = false;
	public boolean thinAgentServiceBooked = false;

	// agent details
	public String agentVersion;
	public String agentBuild;
	public Date agentBuildDate;
	public int agentDbVersion;
	public int agentDbFixLevel;
	public String agentOs;
	public String agentBrand;
	public String agentBrandName;
	public Date agentBrandDate;
	public String agentIP;
	public String agentHostname;
	public String agentJREVersion;
	public String agentSysArch;
	public int agentDiskSpace;
	public int agentDiskFreeSpace;
	public AgentServiceLinkList agentServiceLinks;

	// configs
	public AgentConfig agentConfig;
	public DatabaseConfig databaseConfig;
	public MibConfig mibConfig;
	public NetworkConfig networkConfig;
	public NotificationConfig notificationConfig;
	public SmtpConfig smtpConfig;
	public SnmpConfig snmpConfig;
	public SystemConfig systemConfig;
	public SyncConfig syncConfig;
	public UpdateConfig updateConfig;
	public BackupConfig backupConfig;
	public TrackingConfig trackingConfig;
	public PreferredBrands preferredBrands;
	public EventConfig eventConfig;
	public TasksRunned tasksRunned;

	// variable data
	public ObjectChangesList changedItems = new ObjectChangesList();
	public Client client;
	public Customer customer;
	public DeviceContract contract;
	public RecipientList recipients;
	public LocationList locations;
	public RecipientGroupList recipientGroups;
	public GroupList deviceGroups;
	public SupplyPartList supplyParts;
	public TCounterNameList tCounterNames;
	/**
	 * Both device lists start empty for the same reason. deviceIds has no initial value and is set
	 * only by loadList.
	 */
	public DeviceList managedDevices = new DeviceList();
	public DeviceList unmanagedDevices = new DeviceList();
	public List<String> deviceIds;
	public TonerOrderList orders;
	public OrderRunList orderRuns;
	public TicketList tickets;
	public DeviceEventList events;
	public ClearingList clearings;
	public TonerLevelList incTonerlevels;
	public RemoteCommandList remoteCommands;
	public ThinAgentClientList thinAgents;

	// local paths, never sent
	@XmlTransient
	public String dataPath;
	@XmlTransient
	public String deviceDataPath;
	@XmlTransient
	public String exportPath;
	@XmlTransient
	public String dataFile;
	@XmlTransient
	public String dataArchive;
	@XmlTransient
	public boolean crypted = false;

	/**
	 * Reads the data file of an unpacked sync archive. A crypted file (archive level 2) is
	 * decrypted first.
	 */
	public static AgentSyncData loadList(String fileName, boolean crypted) throws Exception {
		// The whole file is read into memory, since decryption needs all of it before parsing can
		// start.
		byte[] data = Files.readAllBytes(Paths.get(fileName));
		if (crypted)
			data = Utils.passwordDecrypt(dataCryptKey, data);
		AgentSyncData syncData = (AgentSyncData) XMLMapper.fromXMLStream(new ByteArrayInputStream(data), AgentSyncData.class);
		// These two lists are made non-null so that callers can iterate them without checks.
		if (syncData.changedItems == null)
			syncData.changedItems = new ObjectChangesList();
		if (syncData.deviceIds == null)
			syncData.deviceIds = new ArrayList<String>();
		// The flag records how the file was read; a caller can pass it to saveList to write the
		// data the same way.
		syncData.crypted = crypted;
		return syncData;
	}

	/**
	 * Writes this sync data as the data file of a sync archive, crypted if asked.
	 */
	public void saveList(String fileName, boolean crypt) throws Exception {
		// The XML is built in memory first, so the file is opened only after mapping (and
		// encryption) has succeeded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLMapper.toXMLStream(this, out);
		byte[] data = out.toByteArray();
		if (crypt)
			data = Utils.passwordEncrypt(dataCryptKey, data);
		// FileOutputStream replaces any existing file of that name.
		try (OutputStream file = new FileOutputStream(fileName)) {
			file.write(data);
		}
	}
}
