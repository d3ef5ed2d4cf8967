/*
 * Loads the agent's licence keys from AgentLicenses.xml in the config path at construction and
 * saves the file when a new key is added. checkKeys sums the client licences of active keys other
 * than support keys. applyLicense counts each managed device once by id, either as activated or,
 * with no licence left and no flat key, as missing. applyLicense for a whole DeviceList resets the
 * counters first; calculateActiveLicenses re-counts the keys and moves surplus activations into
 * the missing count.
 */
package components.agent.handler;

import components.agent.interfaces.ILicenseHandler;
import components.base.license.LicenseInfo;
import components.base.license.LicenseKey;
import components.base.license.LicenseKeyTypes;
import components.base.license.ProductTypes;
import components.base.mapper.XMLMapper;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The licence keys an agent holds and the device licences they give: every managed device
 * takes one client licence while licences are left.
 */
public class LicenseHandler implements ILicenseHandler {
	/**
	 * Compared with the agent id carried in a new key.
	 */
	private final String agentId;
	private final String fileName;
	private AgentLicenses agentLicenses = new AgentLicenses();
	/**
	 * Total from checkKeys. With a flat key, activatedClientLicenses can grow past this number.
	 */
	private int clientLicenses = 0;
	private int activatedClientLicenses = 0;
	private int missingLicenses = 0;
	/**
	 * Ids of the devices holding a licence, so repeated applyLicense calls for one device count it
	 * once.
	 */
	private final java.util.Set<String> licensedDevices = new java.util.HashSet<String>();

	public LicenseHandler(String agentId, String configPath) throws Exception {
		this.agentId = agentId;
		this.fileName = configPath + "/AgentLicenses.xml";
		// Without the file the empty AgentLicenses stays. checkKeys runs either way so the invalid
		// flags get set.
		if (new File(fileName).exists()) {
			try (InputStream in = new FileInputStream(fileName)) {
				agentLicenses = (AgentLicenses) XMLMapper.fromXMLStream(in, AgentLicenses.class);
			}
		}
		checkKeys();
	}

	private void save() throws Exception {
		// The whole key set is written, replacing the file.
		try (OutputStream out = new FileOutputStream(fileName)) {
			XMLMapper.toXMLStream(agentLicenses, out);
		}
	}

	@Override
	public AgentLicenses getAgentLicenses() {
		return agentLicenses;
	}

	/** Adds a key after decodeKey accepted it; keys of another agent are refused. */
	@Override
	public void addLicenseKey(String keyCode) throws Exception {
		LicenseKey key = new LicenseKey();
		// A key carrying no agent id is accepted for any agent.
		key.decodeKey(keyCode);
		if (key.getAgentId() != null && !key.getAgentId().isEmpty() && !key.getAgentId().equals(agentId))
			throw new Exception("License key belongs to another agent.");
		// A key code already held is ignored without saving or re-counting.
		if (agentLicenses.getLicenses().containsKey(keyCode))
			return;
		agentLicenses.getLicenses().add(key);
		save();
		checkKeys();
	}

	/** Counts the client licences of the active keys. */
	@Override
	public synchronized void checkKeys() {
		clientLicenses = 0;
		for (LicenseKey key : agentLicenses.getLicenses()) {
			// Example: active keys for 10 and 5 devices plus an expired key for 20 give 15.
			// Support keys add nothing.
			if (key.isLicenseActive() && key.getKeyType() != LicenseKeyTypes.SupportKey)
				clientLicenses += key.getNumberOfLicesenses();
		}
		agentLicenses.setInvalid(!hasLicense());
		agentLicenses.setSupportInvalid(!hasSupport());
	}

	@Override
	public synchronized void resetLicenses() {
		activatedClientLicenses = 0;
		missingLicenses = 0;
		licensedDevices.clear();
	}

	@Override
	public synchronized void calculateActiveLicenses() {
		checkKeys();
		// Example: 12 activated with 10 client licences adds 2 to missing and sets activated to
		// 10. The device ids stay in licensedDevices.
		if (activatedClientLicenses > clientLicenses) {
			missingLicenses += activatedClientLicenses - clientLicenses;
			activatedClientLicenses = clientLicenses;
		}
	}

	@Override
	public synchronized boolean isAgentLicensed() {
		return clientLicenses > 0;
	}

	/** True when the given key is not yet among the agent's keys. */
	@Override
	public boolean needsKeyUpdate(String key) {
		return !agentLicenses.getLicenses().containsKey(key);
	}

	@Override
	public boolean isFlatEnabled() {
		for (LicenseKey key : agentLicenses.getLicenses())
			if (key.isLicenseActive() && key.getProductType() == ProductTypes.SCAgentFlat)
				return true;
		return false;
	}

	@Override
	public boolean hasLicense() {
		for (LicenseKey key : agentLicenses.getLicenses())
			if (key.isLicenseActive())
				return true;
		return false;
	}

	@Override
	public boolean hasSupport() {
		Date d = getSupportUntil();
		// Support counts only while the latest support end is after the current time.
		return d != null && d.after(new Date());
	}

	/** The latest licence end of the active keys. */
	@Override
	public Date getLicenseUntil() {
		Date res = null;
		for (LicenseKey key : agentLicenses.getLicenses())
			if (key.isLicenseActive() && key.getLicenseUntil() != null && (res == null || key.getLicenseUntil().after(res)))
				res = key.getLicenseUntil();
		return res;
	}

	@Override
	public Date getSupportUntil() {
		Date res = null;
		for (LicenseKey key : agentLicenses.getLicenses())
			if (key.isSupportActive() && key.getSupportUntil() != null && (res == null || key.getSupportUntil().after(res)))
				res = key.getSupportUntil();
		return res;
	}

	@Override
	public synchronized int getActivatedClientLicenses() {
		return activatedClientLicenses;
	}

	@Override
	public synchronized int getMissingLicenses() {
		return missingLicenses;
	}

	@Override
	public LicenseInfo getLicenseInfo() {
		LicenseInfo info = new LicenseInfo();
		info.setLicenseUntil(getLicenseUntil());
		info.setSupportUntil(getSupportUntil());
		// Valid needs at least one active key and no missing licences.
		info.setLicenseValid(hasLicense() && missingLicenses == 0);
		info.setLicenseType(isFlatEnabled() ? "Flat" : "Device");
		return info;
	}

	@Override
	public void applyLicense(DeviceList devices) throws Exception {
		// Counters are reset so the count starts fresh, and the list's read lock is held over the
		// whole iteration.
		resetLicenses();
		devices.getReadLock();
		try {
			for (NetworkDevice device : devices)
				applyLicense(device);
		} finally {
			devices.releaseReadLock();
		}
	}

	/** A managed device takes a licence; without one left it counts as missing. */
	@Override
	public synchronized void applyLicense(NetworkDevice device) {
		if (!device.managed)
			return;
		if (licensedDevices.contains(device.deviceId))
			return;
		// With a flat key every managed device is licensed. Otherwise, example: with 2 client
		// licences, the third managed device adds 1 to missing.
		if (isFlatEnabled() || activatedClientLicenses < clientLicenses) {
			activatedClientLicenses++;
			licensedDevices.add(device.deviceId);
		} else
			missingLicenses++;
	}

	@Override
	public synchronized void removeLicense(NetworkDevice device) {
		// Freeing a held licence lowers the activated count; otherwise the missing count drops by
		// one, never below zero.
		if (licensedDevices.remove(device.deviceId))
			activatedClientLicenses--;
		else if (missingLicenses > 0)
			missingLicenses--;
	}
}
