package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One device event row joined with its device, for event history lists and exports.
 */
@XmlRootElement
@StoreMapper.Entity
public class EventHistory {
	public String eventId;
	public String deviceId;
	public int eventType;
	public String eventText;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp eventDate;
	public String name;
	public String manufacturer;
	public String model;
	public String serialNo;
	public String serviceId;
	public String location;
	public String ipAddress;
}
