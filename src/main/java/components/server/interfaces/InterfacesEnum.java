/*
 * Lists the known interfaces, each pairing the class name of its contract implementation with its
 * endpoint path on the service. Lookups by ordinal, or by name ignoring case, return null when
 * nothing matches.
 */
package components.server.interfaces;

public enum InterfacesEnum {
	Evatic("interfaces.evatic.ServiceContract","/PartnerEvaticServiceHub/M2M.svc/WS2007HttpBinding");

	private String implementation;
	private String endpointPath;
	
	private InterfacesEnum(String implementation, String endpointPath) {
		this.implementation = implementation;
		this.endpointPath = endpointPath;
	}

	public String getName() {
		return name();
	}

	public String getEndpointPath() {
		return endpointPath;
	}
	public String getImplementation() {
		return implementation;
	}

	public static InterfacesEnum get(int i) {
		for (InterfacesEnum l : InterfacesEnum.values()) {
			if (l.ordinal() == i) return l;
		}
		return null;
	}

	public static InterfacesEnum get(String s) {
		for (InterfacesEnum l : InterfacesEnum.values()) {
			if (l.name().equalsIgnoreCase(s)) return l;
		}
		return null;
	}

}
