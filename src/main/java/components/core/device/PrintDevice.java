/*
 * Holds the printer part of a NetworkDevice: identity and service data, a last-update stamp for
 * each kind of query, the contract, and the toner, counter and alert lists, each created with this
 * printer as owner. The owner links are excluded from XML and JSON. afterUnmarshal rebuilds them
 * after JAXB reading, for the printer itself and for its three lists.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.alerts.AlertList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;

import java.sql.Timestamp;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** The printer part of a NetworkDevice: identity, supplies, counters, alerts and contract data. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintDevice {

	/**
	 * Skipped by both JAXB and Jackson; afterUnmarshal sets it again for XML, but after JSON
	 * reading a caller has to.
	 */
	@XmlTransient
	@JsonIgnore
	public NetworkDevice	parent;
	public String			printerName = "";
	@ObjectPropertyChange
	public String			serialNo = "";
	@ObjectPropertyChange
	public String			serviceId = "";
	@ObjectPropertyChange
	public String			inventoryNo = "";
	@ObjectPropertyChange
	public String			costCentre = "";
	@ObjectPropertyChange
	public String			operator = "";
	public String			servicePerson = "";
	public String			firmwareVersion = "";
	public String			consoleLanguage = "";
	public String			console = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastCounterUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastTonerUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastTonerLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastInputTrayLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastOutputTrayLevelUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastCoverStatusUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastDeviceStatusUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		lastAlertsUpdate;
	/**
	 * Starts as an empty contract rather than null, which NetworkDevice.cloneForSync relies on
	 * when it calls cloneContract.
	 */
	public DeviceContract	contract = new DeviceContract();
	public TonerList		toners;
	public PrintCounterList	counters;
	public AlertList	alerts;

	public PrintDevice() {
		this(null);
	}

	/**
	 * The lists are always built with this printer as owner; the no-argument form leaves parent
	 * null until afterUnmarshal or a caller sets it.
	 */
	public PrintDevice(NetworkDevice parent) {
		this.parent = parent;
		this.toners = new TonerList(this);
		this.counters = new PrintCounterList(this);
		this.alerts = new AlertList(this);
	}

	/** Restores the back links JAXB leaves out. */
	void afterUnmarshal(Unmarshaller u, Object parent) {
		if (parent instanceof NetworkDevice)
			this.parent = (NetworkDevice) parent;
		// The list owner links are reset every time, even when the enclosing object is not a
		// NetworkDevice.
		toners.parent = this;
		counters.parent = this;
		alerts.parent = this;
	}
}
