/*
 * Holds network devices as a sync list. The lookups by serial number, service id, MAC, IP and host
 * name share one case-insensitive linear search, and filtering reads fields from the device and
 * then from its printer part. The two Sync variants merge incoming devices through the base merge
 * and store or delete each one through the agent's store handler. Version 2 first reads the
 * devices from one XML file per id and then runs version 1.
 */
package components.core.device.list;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.sync.ThinAgentClientList;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

/** Devices of an agent (or of several agents for the GUI). */
@XmlRootElement
public class DeviceList extends SyncList<NetworkDevice> {

	public int count() {
		return size();
	}

	/** Looks a field up on the device first, then on its printer part. */
	@Override
	protected Object property(NetworkDevice device, String name) {
		// A field the device has wins even when the printer part has one of the same name. The
		// printer part is only asked when the device gives null, which also covers a device field
		// that holds null.
		Object v = super.property(device, name);
		if (v == null && device.printDevice != null) {
			try {
				v = device.printDevice.getClass().getField(name).get(device.printDevice);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// neither has the field
			}
		}
		return v;
	}

	public boolean removeById(NetworkDevice device) throws InterruptedException {
		this.getWriteLock();
		try {
			return this.remove(device);
		} finally {
			this.releaseWriteLock();
		}
	}

	public DeviceList getFiltered(Map<String, Object> filters) throws InterruptedException {
		return fillFiltered(new DeviceList(), filters);
	}

	private NetworkDevice find(Function<NetworkDevice, String> key, String value) throws InterruptedException {
		// Null or empty search values return null without locking, so a device whose key is empty
		// is never matched.
		if (value == null || value.isEmpty())
			return null;
		this.getReadLock();
		try {
			for (NetworkDevice d : this)
				if (value.equalsIgnoreCase(key.apply(d)))
					return d;
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public NetworkDevice getBySerialNo(String serialNo) throws InterruptedException {
		return find(d -> d.printDevice == null ? null : d.printDevice.serialNo, serialNo);
	}

	public NetworkDevice getByServiceId(String serviceId) throws InterruptedException {
		return find(d -> d.printDevice == null ? null : d.printDevice.serviceId, serviceId);
	}

	public NetworkDevice getByMac(String macAddress) throws InterruptedException {
		return find(d -> d.macAddress, macAddress);
	}

	public NetworkDevice getByIp(String ipAddress) throws InterruptedException {
		return find(d -> d.ipAddress, ipAddress);
	}

	public NetworkDevice getByHostname(String hostName) throws InterruptedException {
		return find(d -> d.hostName, hostName);
	}

	public boolean isFetchColorLevelCountersEnabled() throws InterruptedException {
		// True as soon as any one device returns true; the flag is turned into text so the shared
		// search can compare it.
		return find(d -> String.valueOf(d.isFetchColorLevelCounters()), "true") != null;
	}

	public boolean isFetchExtendedCountersEnabled() throws InterruptedException {
		return find(d -> String.valueOf(d.isFetchExtendedCounters()), "true") != null;
	}

	/** Marks every device as (not) changeable by the GUI, e.g. for agents without bidirectional sync. */
	public void setReadOnly(boolean readOnly) throws InterruptedException {
		this.getReadLock();
		try {
			for (NetworkDevice d : this)
				d.readOnly = readOnly;
		} finally {
			this.releaseReadLock();
		}
	}

	/** Merges the devices sent by the agent (sync version 1). */
	public boolean Sync(DeviceList devices, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler,
			boolean withToners) throws Exception {
		if (!withToners)
			return merge(devices, localChanges, remoteChanges, agentHandler, NetworkDevice.class.getSimpleName());
		// After the merge, each incoming id that now exists locally has all of its toners stored.
		// This covers devices that were added or replaced, and also local devices left as they
		// were because they were not older.
		boolean deleted = merge(devices, localChanges, remoteChanges, agentHandler, NetworkDevice.class.getSimpleName());
		for (NetworkDevice in : devices) {
			NetworkDevice local = getById(in.deviceId);
			if (local != null && local.printDevice != null)
				for (Toner t : local.printDevice.toners)
					agentHandler.getStoreHandler().persistToner(local, t);
		}
		return deleted;
	}

	/** Merges the devices the agent wrote as one XML file per device id (sync version 2). */
	public boolean Sync(List<String> deviceIds, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler,
			boolean withToners, String deviceDataPath, ThinAgentClientList thinAgents) throws Exception {
		// thinAgents are taken over by the sync handler itself
		DeviceList devices = new DeviceList();
		if (deviceIds != null) {
			for (String id : deviceIds) {
				File f = new File(deviceDataPath, id + ".xml");
				// Ids without a file are skipped, so three ids with one file missing merge two
				// devices.
				if (f.exists())
					devices.add(JAXB.unmarshal(f, NetworkDevice.class));
			}
		}
		return Sync(devices, localChanges, remoteChanges, agentHandler, withToners);
	}

	@Override
	protected void persist(NetworkDevice device, IAgentHandlers agentHandler) throws Exception {
		// The printer part's back reference is set before storing so that it points at this
		// device.
		if (device.printDevice != null)
			device.printDevice.parent = device;
		agentHandler.getStoreHandler().persistDevice(device);
	}

	@Override
	protected void delete(NetworkDevice device, IAgentHandlers agentHandler) throws Exception {
		agentHandler.getStoreHandler().deleteDevice(device);
	}
}
