/*
 * Is the checked SOAP fault that the operations throw, with its code and detail string kept in a
 * FaultInfo bean.
 */
package components.server.backend.soap.fault;

import javax.xml.ws.WebFault;

@WebFault
public class ServiceFault extends Exception {

	private static final long serialVersionUID = 2879836249463330073L;
	
	private FaultInfo faultInfo;

	/**
	 * Leaves faultInfo null.
	 */
	public ServiceFault() {
		super();
	}

	public ServiceFault(String faultCode, String message, String faultString) {
		// For example ("1000", "No Soap Client License found", "Invalid Service License") gives
		// the message "1000 - No Soap Client License found - Invalid Service License", while
		// FaultInfo keeps only the code and the last part.
		super(faultCode + " - " + message + " - " + faultString);
		this.faultInfo = new FaultInfo(faultCode, faultString);
	}

	public FaultInfo getFaultInfo() {
		return faultInfo;
	}

}
