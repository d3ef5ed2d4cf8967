/*
 * Holds one tracked change, built by ObjectChangesList when two versions of an object differ and
 * read back when merging them by latest timestamp.
 */
package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One change of one property of an object, made by a user at a time (table objectchanges).
 */
@XmlRootElement
@StoreMapper.Entity
public class ObjectChange {
	/**
	 * Values of changeType. ADDED and DELETED records carry no property name, so per-property
	 * merging skips them.
	 */
	public static final int MODIFIED = 0;
	public static final int ADDED = 1;
	public static final int DELETED = 2;

	public String changeId = "";
	public String objectType;
	public String objectId;
	public String propertyName;
	public String oldValue;
	public String newValue;
	public String userId;
	public int changeType = MODIFIED;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public ObjectChange() {
	}

	public ObjectChange(String objectType, String objectId, String propertyName, String oldValue, String newValue, String userId, int changeType) {
		this.objectType = objectType;
		this.objectId = objectId;
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.userId = userId;
		this.changeType = changeType;
		// Stamped at creation; getMaxChanges and syncPropertyChanges compare these times to decide
		// which side's value wins.
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}
}
