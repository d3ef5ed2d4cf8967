/*
 * A store entity for one fleet event that can also be written as XML. The event's own time,
 * eventDate, is kept apart from recordTimestamp, which updateTimestamp sets to the current time in
 * milliseconds.
 */
package components.common.events;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A fleet event an agent reports (device added, level inconsistency ...), stored by the server.
 */
@XmlRootElement
@StoreMapper.Entity
public class AgentEvent extends ReadWriteLockObject {
	public String eventId = "";
	public String agentId;
	public String deviceId;
	/**
	 * Defaults to unknownEvent (0), so an event whose type is never set still holds a valid
	 * FleetEventTypes value.
	 */
	public int eventType = FleetEventTypes.unknownEvent.getValue();
	public String eventText;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp eventDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}
}
