package components.core.interfaces;

import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.netscan.ScanSettings;

/**
 * The devices of one agent with their groups and supply parts.
 */
public interface IDeviceHandler {

	/** Managed and unmanaged devices together. */
	public DeviceList getPrintDevices();

	public DeviceList getManagedDevices();

	public DeviceList getUnmanagedDevices();

	public GroupList getDeviceGroups();

	public SupplyPartList getSupplyParts();

	/** The id of the group with this name, null when there is none. */
	public String getGroupId(String groupName);

	public NetworkDevice getDeviceBySerialNo(String serialNo);

	public NetworkDevice getDeviceByServiceId(String serviceId);

	public IDeviceChangesTracker getDeviceChangesTracker();

	/** Adds a found device or merges it into the known one, as a network scan does. */
	public void handleFoundDevice(NetworkDevice device, boolean managed, ScanSettings scanSettings) throws Exception;

	public void deleteDevice(NetworkDevice device, String user) throws Exception;

	/** Rebuilds the manufacturer/model filter map of the devices. */
	public void buildFilterMap() throws Exception;

	/** Assigns the supply parts to the toners again, after parts were deleted. */
	public void reasignParts() throws Exception;
}
