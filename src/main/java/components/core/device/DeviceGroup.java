/*
 * Stores a device group as a sync object identified by groupId; ipRanges is its only property
 * whose changes are tracked. The two-argument constructor builds groups from an id and a name
 * only, as NetworkDevice.getGroup does for ids it cannot find.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/** A group of devices, optionally bound to a location contact. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceGroup extends SyncObject {

	public String	groupId;
	public String	groupName = "";
	public String	locationId = "-1";
	public String	parentId = "0";
	@ObjectPropertyChange
	public String	ipRanges = "";

	public DeviceGroup() {
	}

	public DeviceGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	@Override
	public String getObjectId() {
		return groupId;
	}
}
