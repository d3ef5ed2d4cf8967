package components.agent.sync;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Sent by an agent when it failed to apply the last downstream sync.
 */
@XmlRootElement
public class SyncException {
	public String agentId;
	public String message;
	public String trace;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp downSyncTimestamp;
}
