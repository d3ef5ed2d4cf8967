package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** One run of the automatic supply ordering; the orders it made carry its orderRunId. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRun {

	public String		orderRunId;
	public String		agentId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	orderRunDate;
	public int			orderCount = 0;
	public String		userId = "";
}
