/*
 * Holds one agent's record, covering identity, device and license counts, sync timestamps and
 * customer data, and serializes it to XML in a fixed element order and to JSON while ignoring
 * unknown properties. Several getters work out colour-coded status strings from the license and
 * sync fields each time they are called. The matching Compare methods turn those strings into
 * integers for ordering. Two separate reentrant locks, one for sync and one for interface work,
 * are taken with a wait that retries, and each get should be paired with the matching release.
 * Device queries go through the handler that AgentManager holds for this agentId, and return an
 * empty list when there is no handler or device handler.
 */
package components.server.agentdata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.base.locking.OReentrantLock;
import components.base.locking.ReadWriteLockObject;
import components.base.mapper.DateAdapter;
import components.base.mapper.TimestampAdapter;
import components.base.utils.TraceUtils;
import components.common.IAgent;
import components.common.ICustomer;
import components.common.mapper.StoreMapper;
import components.core.contacts.Customer;
import components.core.device.list.DeviceList;
import components.server.manager.ConfigManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The propOrder list fixes the XML element order and must name every serialized property,
 * including getter-only ones such as agentStatus and customerCity; JAXB rejects the class if a
 * mapped property is missing from it.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)

@XmlType(propOrder = {"id", "agentId", "agentName", "managedDevices", "unmanagedDevices", "licenses",
		"missingLicenses", "agentVersion", "agentBuild", "agentDbFixLevel", "agentDbVersion", "agentOs",
		"agentBrand", "agentBrandName", "agentIP", "agentHostname", "contractNo", "contractUntil", "alertCount",
		"criticalAlertCount", "lowSupplies", "emptySupplies", "licenseUntil", "supportUntil",
		"licenseType", "licenseValid", "syncMode", "bidiEnabled", "hasLicense", "dbFail",
		"syncWarningSend", "recordTimestamp", "upSyncTimestamp", "downSyncTimestamp",
		"agentStatus", "customerCity", "customerCompany", "customerName1",
		"customerName2", "customerNo", "customerPostalCode", "customerStreet",
		"syncStatusUp", "syncStatusDown", "agentBrandDate", "supplyContract", "clickContract", "recipients", "recipientGroups",
		"agentAddedTimestamp", "agentComment", "warningsRecipient", "agentInactive", "amqInitialized",
		"widgetBooked", "agentJREVersion", "agentSysArch", "sdsBooked", "sdsDevices", "kfsDevices", "diskSpace", "diskFreeSpace", "useGlobalParts",
		"agentBuildDate", "thinAgentBooked", "ersDevices", "ersCustomerId", "agentMACAddress"})
public class Agent extends ReadWriteLockObject implements IAgent {

	public int id;
	
	public String agentId;
    
    public String agentName = "";
    
    public int managedDevices;
    
    public int unmanagedDevices;

    public int licenses;

    // A value above zero makes getAgentStatus report yellow, unless dbFail or an invalid license
    // takes precedence.
    public int missingLicenses;
    
    public String agentVersion;
    
    public String agentBuild;
    
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date agentBuildDate;
    
    public int agentDbFixLevel;
    
    public int agentDbVersion;
    
    public String agentOs = "";
    
    public String agentBrand = "";
    
    public String agentBrandName = "";
    
    public String agentIP = "";
    
    public String agentHostname = "";

    public String agentMACAddress = "";
    
	public String contractNo = "";
    
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date contractUntil;
    
    public int alertCount;
    
    public int criticalAlertCount;
    
    public int lowSupplies;
    
    public int emptySupplies;
    
    public int recipients;
    
    public int recipientGroups;
    
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date licenseUntil;
    
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date supportUntil;
    
    public String licenseType;
    
    public boolean licenseValid;
	
	// Excluded from XML; its values appear instead through the getCustomer getters, which return
	// an empty string when this is null.
	@XmlTransient
    public Customer customer = new Customer();
    
    public String syncMode;
    
    public boolean bidiEnabled;
    
    // When false, both sync status getters report red whatever the timestamps are.
    public boolean hasLicense = false;

    public boolean dbFail = false;

    public boolean syncWarningSend = false;

    public String agentJREVersion = "";
    
	public String agentSysArch = "";

	public int diskSpace = 0;

	public int diskFreeSpace = 0;

	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date agentBrandDate;

    public boolean supplyContract = false;

    public boolean clickContract = false;

    public boolean agentInactive = false;
    
    public boolean amqInitialized = false;
    
    public boolean widgetBooked = false;
    
    public boolean thinAgentBooked = false;
    
    public boolean sdsBooked = false;
    
    public int sdsDevices = 0;
    
    public int kfsDevices = 0;
    
	public int ersDevices = 0;
    
	public String ersCustomerId = "";

	public boolean useGlobalParts = true;
	
	// Excluded from XML; acquired through getSyncLock and given back through releaseSyncLock.
	@XmlTransient
	public final OReentrantLock syncLock = new OReentrantLock();
    
	@XmlTransient
	public final OReentrantLock interfaceLock = new OReentrantLock();

	@XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp upSyncTimestamp;
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp downSyncTimestamp;
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp agentAddedTimestamp;
    
	public String agentComment;

	public String warningsRecipient;

    public Agent() {
    }

    public Agent(String agentId) {
    	this.agentId = agentId;
    }
    
    // Stamps the record with the current wall-clock time in milliseconds.
    public void updateTimestamp() {
    	this.recordTimestamp = new Timestamp(new Date().getTime());
    }
    
    public void updateUpSyncTimestamp() {
    	this.upSyncTimestamp = new Timestamp(new Date().getTime());
    }
    
    public void updateUpSyncTimestamp(Timestamp timestamp) {
    	this.upSyncTimestamp = timestamp;
    }
    
    // Keeps the oldest known up-sync time unless the later time applies. For example, with a
    // stored time of 10:00 and last at 09:00, the result is 09:00. With last at 11:00 it stays
    // 10:00 when bidi is on, and otherwise becomes timestamp. Once a time is stored, last must not
    // be null, because before() is called on it.
    public void updateUpSyncTimestamp(Timestamp timestamp, Timestamp last) {
    	if (this.upSyncTimestamp == null) {
    		this.upSyncTimestamp = timestamp;
    		return;
    	} else if (last.before(this.upSyncTimestamp)) {
    		this.upSyncTimestamp = last;
    		return;
    	}
    	
    	// Reached only when last is at or after the stored time. An equal last does not pass this
    	// test, so the stored time is always replaced by timestamp, even with bidi.
    	if (this.upSyncTimestamp.before(last)) {
    		if (this.bidiEnabled) {
    			// bei bidi keine änderung
    			return;
    		}
    	}
    	
    	this.upSyncTimestamp = timestamp;
    }
    
    public void updateDownSyncTimestamp() {
    	this.downSyncTimestamp = new Timestamp(new Date().getTime());
    }
    
    public void updateDownSyncTimestamp(Timestamp timestamp) {
    	this.downSyncTimestamp = timestamp;
    }
    
    @XmlElement
    public String getAgentStatus() {
		// The cutoff is one month before now. A licenseUntil at or before it gives orange, so a
		// license that ran out two weeks ago still reports green.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -1);
    	
    	// The order of checks sets precedence: dbfail beats red, red beats yellow, and yellow
    	// beats orange.
    	if (this.dbFail) {
    		return "dbfail";
    	} else if (!this.licenseValid) {
    		return "red";
    	} else if (this.missingLicenses > 0) {
    		return "yellow";
    	} else if (this.licenseUntil != null && this.licenseUntil.compareTo(cal.getTime()) <= 0) {
    		return "orange";
    	} else {
    		return "green";
    	}
    }
    
    // Higher numbers mean a worse state: dbfail 2000, red 1000, orange 800, yellow 700, green 100.
    public int getAgentStatusCompare() {
    	int result = 0;    	
    	switch (getAgentStatus()) {
    	case "dbfail":
    		result = 2000;
    		break;
    	case "red":
    		result = 1000;
    		break;
    	case "orange":
    		result = 800;
    		break;
    	case "yellow":
    		result = 700;
    		break;
    	case "green":
    		result = 100;
    		break;
    	}
    	
    	return result;
    }
    
    @XmlElement
    public String getSyncStatusUp() {
        // warnHours comes from the sync config each time this is called. When it is above zero, a
        // sync older than a day is raised from yellow to orange, and a sync older than warnHours
        // but newer than a day becomes yellow.
        int warnHours = ConfigManager.getSyncConfig().getWarnSyncHours();
        String warnLevel1 = "yellow";
        String warnLevel2 = "orange";
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(new Date());
		cal2.add(Calendar.DAY_OF_YEAR, -2);
		Calendar cal3 = Calendar.getInstance();
		cal3.setTime(new Date());
		// With warnHours 0, this cutoff equals now, but the guard on warnHours > 0 below skips its
		// check.
		cal3.add(Calendar.HOUR, -warnHours);

		if (warnHours > 0) {
			warnLevel1 = "orange";
		}
		
    	// A null upSyncTimestamp means no up-sync has been recorded, which reports orange. For
    	// example, with warnHours 6 a sync 8 hours ago gives yellow, and one 30 hours ago gives
    	// orange; with warnHours 0 that 30-hour-old sync gives yellow.
    	if (!this.hasLicense) {
    		return "red";
    	} else if (this.upSyncTimestamp == null) {
    		return "orange";
    	} else if (this.upSyncTimestamp.compareTo(cal.getTime()) <= 0) {
    		return warnLevel1;
    	} else if (this.upSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
    		return warnLevel2;
    	} else if (warnHours > 0 && this.upSyncTimestamp.compareTo(cal3.getTime()) <= 0) {
    		return "yellow";
    	} else {
    		return "green";
    	}	
    }

    // Higher numbers mean a worse sync state: red 100, orange 80, yellow 70, green 10.
    public int getSyncStatusUpCompare() {
    	int result = 0;    	
    	switch (getSyncStatusUp()) {
    	case "red":
    		result = 100;
    		break;
    	case "orange":
    		result = 80;
    		break;
    	case "yellow":
    		result = 70;
    		break;
    	case "green":
    		result = 10;
    		break;
    	}
    	
    	return result;
    }

    public int getSyncStatusDownCompare() {
    	int result = 0;    	
    	switch (getSyncStatusDown()) {
    	case "red":
    		result = 100;
    		break;
    	case "orange":
    		result = 80;
    		break;
    	case "yellow":
    		result = 70;
    		break;
    	case "green":
    		result = 10;
    		break;
    	}
    	
    	return result;
    }
    
    // Uses the same thresholds as getSyncStatusUp but applies them to downSyncTimestamp. Without
    // bidi, no separate down sync is tracked, so it returns the up status.
    @XmlElement
    public String getSyncStatusDown() {
        int warnHours = ConfigManager.getSyncConfig().getWarnSyncHours();
        String warnLevel1 = "yellow";
        String warnLevel2 = "orange";
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(new Date());
		cal2.add(Calendar.DAY_OF_YEAR, -2);
		Calendar cal3 = Calendar.getInstance();
		cal3.setTime(new Date());
		cal3.add(Calendar.HOUR, -warnHours);

		if (warnHours > 0) {
			warnLevel1 = "orange";
		}
    	
    	if (!this.hasLicense) {
    		return "red";
    	} else if (!this.bidiEnabled) {
    		return getSyncStatusUp();
    	} else if (this.downSyncTimestamp == null) {
    		return "orange";
    	} else if (this.downSyncTimestamp.compareTo(cal.getTime()) <= 0) {
    		return warnLevel1;
    	} else if (this.downSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
    		return warnLevel2;
    	} else if (warnHours > 0 && this.downSyncTimestamp.compareTo(cal3.getTime()) <= 0) {
    		return "yellow";
    	} else {
    		return "green";
    	}	
    }
    
    // Each getCustomer getter returns an empty string when no customer is set, so XML output does
    // not throw for agents without customer data.
    @XmlElement
    public String getCustomerName1() {
    	if (this.customer == null)
    		return "";
    	return this.customer.name1;
    }

    @XmlElement
    public String getCustomerName2() {
    	if (this.customer == null)
    		return "";
    	return this.customer.name2;
    }
    
    @XmlElement
    public String getCustomerNo() {
    	if (this.customer == null)
    		return "";
    	return this.customer.contactNo;
    }
    
    @XmlElement
    public String getCustomerCompany() {
    	if (this.customer == null)
    		return "";
    	return this.customer.company;
    }
    
    @XmlElement
    public String getCustomerStreet() {
    	if (this.customer == null)
    		return "";
    	return this.customer.street;
    }
 
    @XmlElement
    public String getCustomerCity() {
    	if (this.customer == null)
    		return "";
    	return this.customer.city;
    }
    
    @XmlElement
    public String getCustomerPostalCode() {
    	if (this.customer == null)
    		return "";
    	return this.customer.postalCode;
    }
    
	// Never gives up on its own. Each 10-minute timeout logs a warning with the current and holder
	// stack traces and then tries again, so this blocks until the lock is taken or the thread is
	// interrupted.
	@JsonIgnore
   public void getSyncLock(Logger log) throws InterruptedException {  
		log.finest("request synclock " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
		while (!syncLock.tryLock(10, TimeUnit.MINUTES)) {
			log.warning("Agent: " + this.agentId + " possible deadlock: can't get synclock for 10 Minute " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + syncLock.getHolderStackTrace());
		}
		log.finest("got synclock " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	}
   
	// Any exception from unlock or from logging is caught and ignored, and the release is logged
	// only after unlock returns.
	@JsonIgnore
	public void releaseSyncLock(Logger log) {
		try {
			syncLock.unlock();
			log.finest("release synclock " + Agent.this.getClass().getSimpleName() + Agent.this.getLogId() + " " + TraceUtils.getMethodName(1));
		}
		catch (Exception ex) {}
	}
    
	// Works like getSyncLock but on interfaceLock, which is held separately from syncLock.
	@JsonIgnore
	public void getInterfaceLock(Logger log) throws InterruptedException {  
		log.finest("request interfaceLock " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
		while (!interfaceLock.tryLock(10, TimeUnit.MINUTES)) {
			log.warning("Agent: " + this.agentId + " possible deadlock: can't get interfaceLock for 10 Minute " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + interfaceLock.getHolderStackTrace());
		}
		log.finest("got interfaceLock " + Agent.this.getClass().getSimpleName() + this.getLogId() + " " + TraceUtils.getMethodName(1));
	}
	
	@JsonIgnore
	public void releaseInterfaceLock(Logger log) {
		try {
			interfaceLock.unlock();
			log.finest("release interfaceLock " + Agent.this.getClass().getSimpleName() + Agent.this.getLogId() + " " + TraceUtils.getMethodName(1));
		}
		catch (Exception ex) {}
	}

	// Looks the handler up again on every call and may return null when none is registered for
	// agentId.
	@JsonIgnore
	public IAgentHandlers getAgentHandler() {
		return AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
	}
	
	// Asking for both kinds returns all print devices, while asking for neither leaves the empty
	// list. Filters replace the list with the filtered result, and sortBy is applied to that list
	// before it is returned.
	@JsonIgnore
	public DeviceList getDevices(boolean managed, boolean unManaged, Map<String, Object> filters, Map<String, String> sorts) throws Exception {
		DeviceList resList = new DeviceList();
		
		// Each call to getAgentHandler repeats the lookup, so these guards and the branches below
		// may each use a fresh handler.
		if (getAgentHandler() == null) {
			return resList;
		}
		if (getAgentHandler().getDeviceHandler() == null) {
			return resList;
		}
		
		if (managed && unManaged) {
			resList = getAgentHandler().getDeviceHandler().getPrintDevices();
		} else if (managed) {
			resList = getAgentHandler().getDeviceHandler().getManagedDevices();
		} else if (unManaged) {
			resList = getAgentHandler().getDeviceHandler().getUnmanagedDevices();
		}
		
		if (filters != null && filters.size() > 0) {
			resList = resList.getFiltered(filters);
		}
		if (sorts != null && sorts.size() > 0) {
			resList.sortBy(sorts);
		}
		
		return resList;
	}

	// The argument must be a Customer or null. Any other ICustomer implementation throws
	// ClassCastException.
	@Override
	public void setCustomer(ICustomer customer) {
		this.customer = (Customer) customer;
	}
}
