/*
 * Holds a record that ties an agent to a handled item, with a type code and two timestamps, and is
 * mapped for XML, JSON and the store.
 */
package components.server.backend.soap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoapHandled extends ReadWriteLockObject {

	public String			agentId;
	public String			handledId;
	public int				handledType = 0;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		handledDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp		recordTimestamp;
	
	/**
	 * Stamps recordTimestamp with the current time in milliseconds; the two update methods are
	 * independent, so callers choose which stamp to refresh.
	 */
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp((new Date()).getTime());
	}
	public void updateHandledTimestamp() {
		this.handledDate = new Timestamp((new Date()).getTime());
	}
	
}
