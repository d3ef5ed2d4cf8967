package components.common.changedItems;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One tracked change of a device property, as the device change queries return it.
 */
@XmlRootElement
public class ChangedItem {
	public String deviceId;
	public String objectType;
	public String propertyName;
	public String oldValue;
	public String newValue;
	public Date changeDate;

	public ChangedItem() {
	}

	public ChangedItem(String deviceId, String objectType, String propertyName, String oldValue, String newValue, Date changeDate) {
		this.deviceId = deviceId;
		this.objectType = objectType;
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.changeDate = changeDate;
	}
}
