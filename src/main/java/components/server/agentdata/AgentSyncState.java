/*
 * Holds one agent's synchronization state: the agent id, flags for a detected clone sync and for a
 * requested or received full sync, and a timestamp for each flag, with unknown JSON properties
 * ignored on reading.
 */
package components.server.agentdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentSyncState {
  public String agentId;

  public boolean cloneSyncDetected;  
  public boolean fullSyncRequested;
  public boolean fullSyncReceived;
  
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp cloneSyncDetectedDate;
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp fullSyncRequestedDate;
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp fullSyncReceivedDate;
}
