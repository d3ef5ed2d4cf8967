/*
 * Licence state of one agent: keys are added and checked, active licences are counted, and
 * licences are applied to or removed from devices, one at a time or for a whole DeviceList.
 */
package components.agent.interfaces;

import components.agent.handler.AgentLicenses;
import components.base.license.LicenseInfo;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.util.Date;

/**
 * The licence keys of one agent and how they cover its managed devices.
 */
public interface ILicenseHandler {
	AgentLicenses getAgentLicenses();

	void addLicenseKey(String key) throws Exception;

	void checkKeys() throws Exception;

	void resetLicenses();

	void calculateActiveLicenses();

	boolean isAgentLicensed();

	boolean needsKeyUpdate(String key);

	boolean isFlatEnabled();

	boolean hasLicense();

	boolean hasSupport();

	Date getLicenseUntil();

	Date getSupportUntil();

	/**
	 * Both counts are plain ints; getMissingLicenses reports a number, not the devices that lack a
	 * licence.
	 */
	int getActivatedClientLicenses();

	int getMissingLicenses();

	LicenseInfo getLicenseInfo();

	void applyLicense(DeviceList devices) throws Exception;

	void applyLicense(NetworkDevice device) throws Exception;

	void removeLicense(NetworkDevice device) throws Exception;
}
