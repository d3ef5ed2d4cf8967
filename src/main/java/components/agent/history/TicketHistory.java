/*
 * One ticket row with the name, model, serial, location and address of its device carried
 * alongside it, so each history row stands on its own.
 */
package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One ticket row joined with its device, for ticket history lists and exports.
 */
@XmlRootElement
@StoreMapper.Entity
public class TicketHistory {
	public String ticketId;
	public String deviceId;
	/**
	 * Both Timestamp fields go through TimestampAdapter for XML, since JAXB cannot create
	 * java.sql.Timestamp itself, as that class has no no-arg constructor.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp ticketDate;
	public String ticketSubject;
	public String ticketText;
	public String alertCode;
	public String externalTicketId;
	public String ticketServiceStatus;
	public boolean ticketClosed;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp ticketClosedDate;
	public String name;
	public String manufacturer;
	public String model;
	public String serialNo;
	public String serviceId;
	public String location;
	public String ipAddress;
}
