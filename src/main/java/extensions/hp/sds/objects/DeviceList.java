package extensions.hp.sds.objects;

import java.util.ArrayList;

/**
 * The devices of one SDS customer with the lookups used for matching local devices.
 */
public class DeviceList extends ArrayList<Device> {
	private static final long serialVersionUID = 1L;

	public Device getBySerialNo(String serialNo) {
		for (Device d : this) {
			if (serialNo.equalsIgnoreCase(d.SerialNumber)) return d;
		}
		return null;
	}

	/** MACs are compared without separators and case. */
	public Device getByMac(String mac) {
		String m = normMac(mac);
		for (Device d : this) {
			if (d.MacAddress != null && m.equals(normMac(d.MacAddress))) return d;
		}
		return null;
	}

	public Device getByIp(String ip) {
		for (Device d : this) {
			if (ip.equals(d.IpAddress)) return d;
		}
		return null;
	}

	public static String normMac(String mac) {
		return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
	}
}
