/*
 * Carries the fault code and fault string that ServiceFault exposes as its SOAP fault detail; the
 * no-argument constructor lets the bean be built empty and filled through its setters.
 */
package components.server.backend.soap.fault;

public class FaultInfo {

	private String faultcode;

	private String faultstring;

	public FaultInfo() {
		super();
	}
	
	public FaultInfo(String faultCode, String faultString) {
		this.faultcode = faultCode;
		this.faultstring = faultString;
	}

	public String getFaultcode() {
		return faultcode;
	}

	public void setFaultcode(String faultCode) {
		this.faultcode = faultCode;
	}

	public String getFaultstring() {
		return faultstring;
	}

	public void setFaultstring(String faultString) {
		this.faultstring = faultString;
	}

}
