/*
 * Holds one alert a printer reported, linked back to the PrintDevice that owns it. The constructor
 * takes the device id from that printer's NetworkDevice, and afterUnmarshal restores the owner
 * link, which JAXB and Jackson leave out, after XML reading.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** An alert a printer reports (paper jam, cover open, service call ...). */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlert {

	/**
	 * Skipped by both JAXB and Jackson, so an alert read from XML or JSON has no owner until
	 * afterUnmarshal or a caller sets it.
	 */
	@XmlTransient
	@JsonIgnore
	public PrintDevice	parent;
	public String		alertId;
	public String		deviceId;
	public int			alertIndex = 0;
	public int			alertSeverity = 0;
	public boolean		alertCritical = false;
	public int			alertGroup = 0;
	public int			alertCode = 0;
	public String		alertDescription = "";
	public String		alertLocation = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	alertDate;
	public boolean		alertHandled = false;

	public DeviceAlert() {
		this(null);
	}

	public DeviceAlert(PrintDevice parent) {
		this.parent = parent;
		// Both links must exist; with no NetworkDevice above the printer, deviceId stays null.
		if (parent != null && parent.parent != null)
			this.deviceId = parent.parent.deviceId;
	}

	/** Restores the back link JAXB leaves out. */
	void afterUnmarshal(Unmarshaller u, Object parent) {
		// JAXB passes the enclosing object; only a PrintDevice is taken as owner, and anything
		// else leaves parent unchanged.
		if (parent instanceof PrintDevice)
			this.parent = (PrintDevice) parent;
	}
}
