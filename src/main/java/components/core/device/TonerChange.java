/*
 * Stores one supply change as a sync object identified by tonerChangeId: the levels before and
 * after (-99999 until set), a page count, the serial number and the order it is linked to.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A detected (or requested) change of a supply. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerChange extends SyncObject {

	public String		tonerChangeId;
	public String		deviceId;
	public String		tonerId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerChangeDate;
	public int			levelBefore = -99999;
	public int			levelAfter = -99999;
	public long			pagesPrinted = 0;
	public String		tonerSerialNo = "";
	public String		tonerOrderId;

	@Override
	public String getObjectId() {
		return tonerChangeId;
	}
}
