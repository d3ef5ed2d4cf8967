package components.server.manager;

import components.base.error.ErrorHandler;
import components.base.utils.StringUtils;
import components.common.net.Network;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network interfaces of this machine: its IPv4 networks (for the server certificate and the
 * automatic IP settings) and the MAC check of the server licence.
 */
public class NetworkManager {
	private static NetworkManager instance = null;

	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	/**
	 * One entry per IPv4 address of every interface that is up and not the loopback, in the order
	 * the system lists them.
	 */
	public List<Network> getIPV4Networks() {
		List<Network> result = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (ia.getAddress() instanceof Inet4Address) {
						result.add(new Network(ni, ia));
					}
				}
			}
		} catch (SocketException e) {
			ErrorHandler.handleException(e);
		}
		return result;
	}

	/**
	 * True when one interface of this machine has the given hardware address; separators and case
	 * are ignored ("00:1A:2b-..." matches "001a2b..."). An empty address matches nothing.
	 */
	public boolean checkMac(String mac) throws SocketException {
		if (StringUtils.isNullOrEmpty(mac)) {
			return false;
		}
		String wanted = normalize(mac);
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] hw = ni.getHardwareAddress();
			if (hw == null || hw.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : hw) {
				sb.append(String.format("%02x", b));
			}
			if (sb.toString().equals(wanted)) {
				return true;
			}
		}
		return false;
	}

	private static String normalize(String mac) {
		return mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
	}
}
