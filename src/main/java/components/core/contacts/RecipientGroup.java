/*
 * A group of recipients that carries its own id, name and timestamp, and nests a RecipientList.
 * RecipientGroupList keys groups by groupId and compares recordTimestamp with the last sync.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A named group of recipients that notifications are addressed to.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecipientGroup extends ReadWriteLockObject {
	/**
	 * Key used by RecipientGroupList for lookups, deletions and syncing.
	 */
	public String groupId = "";
	@ObjectPropertyChange
	public String groupName = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	public RecipientList recipients = new RecipientList();

	public RecipientList getRecipients() {
		return recipients;
	}

	/**
	 * Sets the time to now, so the next needsSync check sees the group as changed after the last
	 * sync.
	 */
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}
}
