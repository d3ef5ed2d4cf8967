/*
 * Extends the core IDeviceHandler of the same simple name with agent-side device lookups, the
 * service contract, extended (T) counter names, and supply part import and cleanup.
 */
package components.agent.interfaces;

import components.core.contacts.Location;
import components.core.device.DeviceContract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterNameList;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The devices, groups, supply parts and contract of one agent.
 */
public interface IDeviceHandler extends components.core.interfaces.IDeviceHandler {
	NetworkDevice getDeviceById(String deviceId);

	/**
	 * IStoreHandler.getContract and persistContract also read and write a DeviceContract. Here
	 * setContract declares Exception while getContract does not.
	 */
	DeviceContract getContract();

	void setContract(DeviceContract contract) throws Exception;

	Map<String, ArrayList<String>> getFilterMap();

	TCounterNameList getTCounterNames();

	boolean isExtendedCounterEnabled();

	void setExtendedCounterEnabled(boolean enabled);

	void saveDeviceFile(NetworkDevice device, String fileName) throws Exception;

	DeviceGroup createGroupFromLocation(Location location, String groupName, String parentId, String ipRanges) throws Exception;

	void loadSupplyParts() throws Exception;

	void clearSuppliesList() throws Exception;

	void importSuppliesList(SupplyPartList parts, boolean overwrite) throws Exception;

	/**
	 * Takes the same inputs as importSuppliesList plus a Logger, the only import here that takes
	 * one.
	 */
	void importNeededSupplyParts(SupplyPartList parts, boolean overwrite, Logger log) throws Exception;

	void cleanUnusedParts() throws Exception;
}
