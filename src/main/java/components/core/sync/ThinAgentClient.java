package components.core.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A small client that scans a remote network on behalf of an agent. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThinAgentClient {

	public String		clientId;
	public String		hostName = "";
	public String		ipAddress = "";
	public String		version = "";
	public String		locationId = "-1";
	public String		locationName = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	lastContact;
	public boolean		fullSync = false;
}
