/*
 * Carries one device event as public sync fields; the date uses TimestampAdapter and unknown JSON
 * properties are ignored.
 */
package components.core.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.core.device.SyncObject;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** Something that happened to a device (found, changed, unreachable ...). */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent extends SyncObject {

	public String		eventId;
	public String		deviceId;
	/**
	 * Starts at 0 when no type is set.
	 */
	public int			eventType = 0;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	eventDate;
	public String		eventText = "";

	@Override
	public String getObjectId() {
		// eventId is this event's object id.
		return eventId;
	}
}
