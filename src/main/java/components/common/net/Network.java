/*
 * Wraps one address of a local network interface. The constructor turns the address into text,
 * derives a mask (dotted decimal for IPv4, "/prefix" for IPv6) and tags the entry IPV4 or IPV6.
 * The interface itself is kept so its MAC address can be read when asked for.
 */
package components.common.net;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * One address of a network interface of this machine, with its net mask.
 */
public class Network {

	/** Address and net mask as text ("192.168.1.10", "255.255.255.0"). */
	public static class IpNetwork {
		private final String address;
		private final String netmask;

		IpNetwork(InterfaceAddress ia) {
			this.address = ia.getAddress().getHostAddress();
			// IPv4 gets a dotted mask; IPv6 keeps only its prefix length, e.g. "/64".
			this.netmask = ia.getAddress() instanceof Inet4Address ? toMask(ia.getNetworkPrefixLength()) : "/" + ia.getNetworkPrefixLength();
		}

		public String getAddress() {
			return address;
		}

		public String getNetmask() {
			return netmask;
		}

		private static String toMask(int prefix) {
			// For prefix 24, all-ones is shifted left by 8 and cut to 32 bits, giving 0xFFFFFF00,
			// printed as 255.255.255.0. Prefixes above 32 are capped at 32, and zero or less give
			// 0.0.0.0.
			long bits = prefix <= 0 ? 0 : (0xFFFFFFFFL << (32 - Math.min(32, prefix))) & 0xFFFFFFFFL;
			return ((bits >> 24) & 255) + "." + ((bits >> 16) & 255) + "." + ((bits >> 8) & 255) + "." + (bits & 255);
		}
	}

	public final NetworkInterface netInterface;
	public final IpNetwork network;
	public final NetworkTypeEnum type;

	public Network(NetworkInterface netInterface, InterfaceAddress address) {
		this.netInterface = netInterface;
		this.network = new IpNetwork(address);
		this.type = address.getAddress() instanceof Inet4Address ? NetworkTypeEnum.IPV4 : NetworkTypeEnum.IPV6;
	}

	/** MAC address as "00-11-22-33-44-55" ("" when the interface has none). */
	public String getHardwareAddress() throws SocketException {
		byte[] mac = netInterface.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; mac != null && i < mac.length; i++) {
			sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}
