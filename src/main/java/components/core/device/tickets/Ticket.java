/*
 * Carries one ticket's data as public fields for XML and JSON sync; both timestamps go through
 * TimestampAdapter, and unknown JSON properties are ignored on reading.
 */
package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.SyncObject;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A service ticket opened for a device (by an alert or by hand), possibly mirrored in an external system. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket extends SyncObject {

	public String		ticketId;
	public String		agentId;
	public String		deviceId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	ticketDate;
	/**
	 * Text fields start as empty strings rather than null, while ids and dates start as null.
	 */
	public String		ticketSubject = "";
	public String		ticketText = "";
	public String		alertCode = "";
	public String		ticketFile = "";
	/**
	 * Only these four fields carry ObjectPropertyChange: the external id, service status, closed
	 * flag and closed date.
	 */
	@ObjectPropertyChange
	public String		externalTicketId = "";
	@ObjectPropertyChange
	public String		ticketServiceStatus = "";
	@ObjectPropertyChange
	public boolean		ticketClosed = false;
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	ticketClosedDate;

	@Override
	public String getObjectId() {
		// ticketId is this ticket's object id, so it stays null until set.
		return ticketId;
	}
}
