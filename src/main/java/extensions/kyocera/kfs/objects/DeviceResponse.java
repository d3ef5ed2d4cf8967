/*
 * Holds one KFS device answer and finds a device either by serial number, ignoring case, or by MAC
 * address normalized as in DeviceList, so devices from both vendors are matched to local devices
 * the same way.
 */
package extensions.kyocera.kfs.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import extensions.hp.sds.objects.DeviceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices answered by KFS with the lookups used for matching local devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceResponse {
	public LoginResponse.Status status = new LoginResponse.Status();
	public List<KFSDevice> devices = new ArrayList<KFSDevice>();

	/**
	 * The serial must not be null, since it is the receiver of the comparison.
	 */
	public KFSDevice getBySerialNo(String serialNo) {
		for (KFSDevice d : devices) {
			if (serialNo.equalsIgnoreCase(d.attributes.serialNumber)) return d;
		}
		return null;
	}

	public KFSDevice getByMac(String mac) {
		String m = DeviceList.normMac(mac);
		for (KFSDevice d : devices) {
			if (d.attributes.macAddress != null && m.equals(DeviceList.normMac(d.attributes.macAddress))) return d;
		}
		return null;
	}
}
