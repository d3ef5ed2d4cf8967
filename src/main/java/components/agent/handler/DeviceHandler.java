/*
 * Keeps one agent's devices in printDevices and rebuilds the managedDevices and unmanagedDevices
 * views from it by each device's managed flag. That happens in refreshLists, which runs from
 * buildFilterMap and from getPrintDevices when listsStale finds a mismatch. Scan results enter
 * through handleFoundDevice, which merges them into a known device or adds a new one. It then
 * persists through the store handler and rebuilds the filter map; the licence handler is called
 * only for a newly added managed device. The filter map of manufacturers and models also selects
 * which supply parts importNeededSupplyParts takes, and reasignParts links toners to parts after
 * the part list changes. The change-tracker methods read stored NetworkDevice property changes.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IDeviceHandler;
import components.base.locking.ReadWriteLockList;
import components.common.changedItems.ChangedItem;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.device.DeviceContract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterNameList;
import components.core.interfaces.IDeviceChangesTracker;
import components.core.netscan.ScanSettings;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

/**
 * The devices of one agent: all devices (getPrintDevices) and, kept in step with them, the
 * managed and unmanaged ones; plus groups, supply parts, counter names and the contract.
 */
public class DeviceHandler implements IDeviceHandler, IDeviceChangesTracker {
	private final IAgentHandlers handlers;
	/**
	 * The master list. The managed and unmanaged lists are views rebuilt from it.
	 */
	private final DeviceList printDevices = new DeviceList();
	private final DeviceList managedDevices = new DeviceList();
	private final DeviceList unmanagedDevices = new DeviceList();
	private final GroupList deviceGroups = new GroupList();
	private final SupplyPartList supplyParts = new SupplyPartList();
	private final TCounterNameList tCounterNames = new TCounterNameList();
	private DeviceContract contract = new DeviceContract();
	/**
	 * buildFilterMap builds a new map and swaps this reference instead of editing the old map.
	 */
	private Map<String, ArrayList<String>> filterMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Set from the managed devices at load; later only by setExtendedCounterEnabled.
	 */
	private boolean extendedCounterEnabled = false;

	public DeviceHandler(IAgentHandlers handlers) {
		this.handlers = handlers;
	}

	/** Loads devices, groups, parts, counter names and contract from the agent's store. */
	public void load() throws Exception {
		printDevices.clear();
		handlers.getStoreHandler().fillDevices(printDevices);
		deviceGroups.clear();
		handlers.getStoreHandler().fillDeviceGroups(deviceGroups);
		loadSupplyParts();
		tCounterNames.clear();
		handlers.getStoreHandler().fillTCounterNames(tCounterNames);
		DeviceContract c = handlers.getStoreHandler().getContract();
		if (c != null)
			contract = c;
		// The views must be sorted before the extended-counter flag is read from managedDevices.
		// buildFilterMap refreshes them again.
		refreshLists();
		extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		buildFilterMap();
	}

	/** Sorts the devices into the managed and unmanaged lists again. */
	private void refreshLists() throws InterruptedException {
		// Locks are taken in the order print read, managed write, unmanaged write and released in
		// reverse. Keeping this order elsewhere avoids two threads each waiting on a lock the
		// other holds.
		printDevices.getReadLock();
		managedDevices.getWriteLock();
		unmanagedDevices.getWriteLock();
		try {
			managedDevices.clear();
			unmanagedDevices.clear();
			for (NetworkDevice d : printDevices)
				(d.managed ? managedDevices : unmanagedDevices).add(d);
		} finally {
			unmanagedDevices.releaseWriteLock();
			managedDevices.releaseWriteLock();
			printDevices.releaseReadLock();
		}
	}

	/** True when the managed/unmanaged lists no longer match the devices (e.g. after a sync). */
	private boolean listsStale() {
		// A cheap size check comes first. Example: 10 devices with 6 managed and 3 unmanaged gives
		// 9, so the lists are stale. The flag loops then catch devices whose managed flag was
		// changed in place.
		if (managedDevices.size() + unmanagedDevices.size() != printDevices.size())
			return true;
		for (NetworkDevice d : managedDevices.toArray(new NetworkDevice[0]))
			if (!d.managed)
				return true;
		for (NetworkDevice d : unmanagedDevices.toArray(new NetworkDevice[0]))
			if (d.managed)
				return true;
		return false;
	}

	@Override
	public DeviceList getPrintDevices() {
		try {
			// Only this getter checks for staleness. getManagedDevices and getUnmanagedDevices
			// return the views as they are, so those may lag until this getter or buildFilterMap
			// runs.
			if (listsStale())
				refreshLists();
		} catch (InterruptedException e) {
			// On interrupt the flag is set again and the list is returned without a refresh.
			Thread.currentThread().interrupt();
		}
		return printDevices;
	}

	@Override
	public DeviceList getManagedDevices() {
		return managedDevices;
	}

	@Override
	public DeviceList getUnmanagedDevices() {
		return unmanagedDevices;
	}

	@Override
	public GroupList getDeviceGroups() {
		return deviceGroups;
	}

	@Override
	public SupplyPartList getSupplyParts() {
		return supplyParts;
	}

	@Override
	public String getGroupId(String groupName) {
		// Compares ignoring case and returns the first match. A null or unknown name gives null.
		if (groupName == null)
			return null;
		for (DeviceGroup g : deviceGroups.toArray(new DeviceGroup[0]))
			if (groupName.equalsIgnoreCase(g.groupName))
				return g.groupId;
		return null;
	}

	@Override
	public NetworkDevice getDeviceBySerialNo(String serialNo) {
		try {
			return printDevices.getBySerialNo(serialNo);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public NetworkDevice getDeviceByServiceId(String serviceId) {
		try {
			return printDevices.getByServiceId(serviceId);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public NetworkDevice getDeviceById(String deviceId) {
		try {
			return printDevices.getById(deviceId);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public IDeviceChangesTracker getDeviceChangesTracker() {
		return this;
	}

	/**
	 * Holds the write lock only for the single add; the remove helper below does the same for
	 * removal.
	 */
	private static <T> void add(ReadWriteLockList<T> list, T item) throws InterruptedException {
		list.getWriteLock();
		try {
			list.add(item);
		} finally {
			list.releaseWriteLock();
		}
	}

	private static <T> void remove(ReadWriteLockList<T> list, T item) throws InterruptedException {
		list.getWriteLock();
		try {
			list.remove(item);
		} finally {
			list.releaseWriteLock();
		}
	}

	/** The group whose ip ranges ("from-to" or single addresses, comma separated) hold the address. */
	private DeviceGroup getGroupByIp(String ip) {
		long addr = ipValue(ip);
		if (addr < 0)
			return null;
		for (DeviceGroup g : deviceGroups.toArray(new DeviceGroup[0])) {
			if (g.ipRanges == null)
				continue;
			for (String range : g.ipRanges.split("[,;]")) {
				String[] r = range.trim().split("-");
				long from = ipValue(r[0].trim()), to = r.length > 1 ? ipValue(r[1].trim()) : from;
				if (from >= 0 && addr >= from && addr <= to)
					return g;
			}
		}
		return null;
	}

	private static long ipValue(String ip) {
		if (ip == null)
			return -1;
		String[] p = ip.split("\\.");
		if (p.length != 4)
			return -1;
		long v = 0;
		try {
			for (String s : p)
				v = v * 256 + Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
		return v;
	}

	/** Adds a found device, or takes its data into the known device with the same id, mac or serial. */
	@Override
	public void handleFoundDevice(NetworkDevice device, boolean managed, ScanSettings scanSettings) throws Exception {
		// A known device is looked up by id, then by MAC address, then by the print device's
		// serial number.
		NetworkDevice known = getDeviceById(device.deviceId);
		if (known == null && device.macAddress != null && !device.macAddress.isEmpty())
			known = printDevices.getByMac(device.macAddress);
		if (known == null && device.printDevice != null)
			known = getDeviceBySerialNo(device.printDevice.serialNo);
		if (known != null) {
			// The stored id and group are saved before copyFields, so a scan cannot change the
			// device's identity or group assignment. The managed flag is taken from the argument.
			String deviceId = known.deviceId, groupId = known.groupId;
			known.getWriteLock();
			try {
				NetworkDevice.copyFields(device, known);
				known.deviceId = deviceId;
				known.groupId = groupId;
				known.managed = managed;
				// The print device's parent is set to the kept object rather than the scanned one.
				if (known.printDevice != null)
					known.printDevice.parent = known;
				known.updateTimestamp();
			} finally {
				known.releaseWriteLock();
			}
			handlers.getStoreHandler().persistDevice(known);
			// The caller's object gets the kept id, so it can refer to the stored device.
			device.deviceId = deviceId;
			buildFilterMap(); // managed may have changed: sort the lists again
			return;
		}
		if (device.deviceId == null || device.deviceId.isEmpty())
			device.deviceId = UUID.randomUUID().toString();
		device.agentId = handlers.getAgentId();
		device.managed = managed;
		if (device.deviceAdded == null)
			device.deviceAdded = new Timestamp(new Date().getTime());
		// A new device is grouped by IP only when the scan settings ask for it and its group is
		// "0". With no matching range it stays in "0".
		if (scanSettings != null && scanSettings.assignNewToGroup && "0".equals(device.groupId)) {
			DeviceGroup g = getGroupByIp(device.ipAddress);
			if (g != null)
				device.groupId = g.groupId;
		}
		if (device.printDevice != null)
			device.printDevice.parent = device;
		device.updateTimestamp();
		// A new device goes into the master list and its matching view at once, so listsStale sees
		// them in step.
		add(printDevices, device);
		add(managed ? managedDevices : unmanagedDevices, device);
		// The licence is applied before the device is persisted.
		if (managed)
			handlers.getLicenseHandler().applyLicense(device);
		handlers.getStoreHandler().persistDevice(device);
		if (device.printDevice != null)
			for (Toner t : device.printDevice.toners)
				handlers.getStoreHandler().persistToner(device, t);
		buildFilterMap();
	}

	@Override
	public void deleteDevice(NetworkDevice device, String user) throws Exception {
		remove(printDevices, device);
		remove(managedDevices, device);
		remove(unmanagedDevices, device);
		handlers.getLicenseHandler().removeLicense(device);
		handlers.getStoreHandler().deleteDevice(device);
		buildFilterMap();
	}

	/** Manufacturers with their models, both sorted; also sorts the device lists again. */
	@Override
	public void buildFilterMap() throws Exception {
		// The refresh comes first, so this call also re-sorts the views after managed flags
		// change.
		refreshLists();
		Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		for (NetworkDevice d : printDevices.toArray(new NetworkDevice[0])) {
			// Devices without a print device are skipped. A null manufacturer is keyed as "", null
			// models are left out and models appear once. Example: X/M1, X/M1 and X/M0 give X →
			// [M0, M1].
			if (d.printDevice == null)
				continue;
			ArrayList<String> models = map.computeIfAbsent(d.manufacturer == null ? "" : d.manufacturer, k -> new ArrayList<String>());
			if (d.model != null && !models.contains(d.model))
				models.add(d.model);
		}
		for (ArrayList<String> models : map.values())
			Collections.sort(models);
		filterMap = map;
	}

	@Override
	public Map<String, ArrayList<String>> getFilterMap() {
		return filterMap;
	}

	/** Gives every toner whose part is gone the part that fits its device and colour. */
	@Override
	public void reasignParts() throws Exception {
		// Toners whose part id still exists are kept. Others get the last fitting part with equal
		// colour and type, or null when none fits. Each toner handled here is persisted either
		// way.
		for (NetworkDevice d : printDevices.toArray(new NetworkDevice[0])) {
			if (d.printDevice == null)
				continue;
			SupplyPartList fitting = supplyParts.getByManufacturerModel(d.manufacturer, d.model);
			for (Toner t : d.printDevice.toners) {
				if (t.partId != null && supplyParts.getById(t.partId) != null)
					continue;
				SupplyPart match = null;
				for (SupplyPart p : fitting)
					if (p.tonerColor == t.tonerColor && p.tonerType == t.tonerType)
						match = p;
				t.setPart(match);
				handlers.getStoreHandler().persistToner(d, t);
			}
		}
	}

	@Override
	public DeviceContract getContract() {
		return contract;
	}

	@Override
	public void setContract(DeviceContract contract) {
		this.contract = contract;
	}

	@Override
	public TCounterNameList getTCounterNames() {
		return tCounterNames;
	}

	@Override
	public boolean isExtendedCounterEnabled() {
		return extendedCounterEnabled;
	}

	@Override
	public void setExtendedCounterEnabled(boolean enabled) {
		extendedCounterEnabled = enabled;
	}

	/** Writes the device as XML file, as the sync archive carries it. */
	@Override
	public void saveDeviceFile(NetworkDevice device, String fileName) {
		JAXB.marshal(device, new File(fileName));
	}

	/** Creates the group of a location unless there is one; name defaults to the location's name. */
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupName, String parentId, String ipRanges) throws Exception {
		DeviceGroup g = deviceGroups.getByLocationId(location.contactId);
		if (g == null) {
			g = new DeviceGroup(UUID.randomUUID().toString(), groupName != null ? groupName : location.fqName());
			g.locationId = location.contactId;
			add(deviceGroups, g);
		}
		if (parentId != null)
			g.parentId = parentId;
		if (ipRanges != null)
			g.ipRanges = ipRanges;
		g.updateTimestamp();
		handlers.getStoreHandler().persistDeviceGroup(g);
		return g;
	}

	@Override
	public void loadSupplyParts() throws Exception {
		supplyParts.clear();
		handlers.getStoreHandler().fillSupplyParts(supplyParts);
	}

	@Override
	public void clearSuppliesList() throws Exception {
		for (SupplyPart p : supplyParts.toArray(new SupplyPart[0]))
			handlers.getStoreHandler().deletePart(p);
		supplyParts.clear();
	}

	/** Adds the parts not known yet; known ones are replaced only with overwrite. */
	@Override
	public void importSuppliesList(SupplyPartList parts, boolean overwrite) throws Exception {
		// Known parts are found by getByPart. With overwrite, fields are copied into the held
		// object so its identity stays. New parts are stored as copies, not as the caller's
		// objects.
		for (SupplyPart p : parts.toArray(new SupplyPart[0])) {
			SupplyPart known = supplyParts.getByPart(p);
			if (known != null && !overwrite)
				continue;
			if (known != null) {
				SupplyPart.copyFields(p, known);
				known.updateTimestamp();
				handlers.getStoreHandler().persistSupplyPart(known);
			} else {
				SupplyPart copy = new SupplyPart();
				SupplyPart.copyFields(p, copy);
				copy.updateTimestamp();
				add(supplyParts, copy);
				handlers.getStoreHandler().persistSupplyPart(copy);
			}
		}
		// Runs afterwards so toners without a valid part can pick up the imported ones.
		reasignParts();
	}

	/** As importSuppliesList, but only the parts of manufacturers and models this agent has. */
	@Override
	public void importNeededSupplyParts(SupplyPartList parts, boolean overwrite, Logger log) throws Exception {
		SupplyPartList needed = new SupplyPartList();
		// The needed parts come from filterMap, so it must reflect the current devices;
		// buildFilterMap keeps it up to date.
		for (Map.Entry<String, ArrayList<String>> e : filterMap.entrySet())
			for (String model : e.getValue())
				needed.addAll(parts.getByManufacturerModel(e.getKey(), model));
		if (log != null)
			log.info("Agent: " + handlers.getAgentId() + " importing " + needed.size() + " needed supply parts.");
		importSuppliesList(needed, overwrite);
	}

	/** Removes the parts no toner uses. */
	@Override
	public void cleanUnusedParts() throws Exception {
		List<String> used = new ArrayList<String>();
		for (NetworkDevice d : printDevices.toArray(new NetworkDevice[0]))
			if (d.printDevice != null)
				for (Toner t : d.printDevice.toners)
					used.add(t.partId);
		for (SupplyPart p : supplyParts.toArray(new SupplyPart[0])) {
			// A part is dropped from memory first, then deleted from the store.
			if (!used.contains(p.partId)) {
				remove(supplyParts, p);
				handlers.getStoreHandler().deletePart(p);
			}
		}
	}

	// ---- IDeviceChangesTracker: device changes made on the server, from the agent's store

	@Override
	public List<ChangedItem> getChangesSince(Date since) throws Exception {
		return getChangesSince(null, since);
	}

	@Override
	public List<ChangedItem> getChangesSince(String deviceId, Date since) throws Exception {
		// The placeholder values follow the order of the question marks: type, start time, then
		// the device id when one is given. Timestamps equal to the start are included, and results
		// come sorted by recordTimestamp.
		String type = NetworkDevice.class.getSimpleName();
		Timestamp from = new Timestamp(since.getTime());
		String cond = "objectType = ? AND recordTimestamp >= ?" + (deviceId != null ? " AND objectId = ?" : "");
		Object[] params = deviceId != null ? new Object[] { type, from, deviceId } : new Object[] { type, from };
		ObjectChangesList changes = new ObjectChangesList();
		handlers.getStoreHandler().fillObjectChanges(changes, cond, params, "recordTimestamp");
		List<ChangedItem> res = new ArrayList<ChangedItem>();
		for (ObjectChange c : changes)
			res.add(new ChangedItem(c.objectId, c.objectType, c.propertyName, c.oldValue, c.newValue, c.recordTimestamp));
		return res;
	}

	@Override
	public List<ChangedItem> getChangesDays(int days) throws Exception {
		return getChangesDays(null, days);
	}

	@Override
	public List<ChangedItem> getChangesDays(String deviceId, int days) throws Exception {
		// Counts back from now in the local calendar; e.g. days = 7 gives changes since this time
		// seven days ago.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -days);
		return getChangesSince(deviceId, cal.getTime());
	}
}
