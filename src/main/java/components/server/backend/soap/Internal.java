/*
 * Serves the IInternal endpoint by inheriting the agent operations and adding a check that fails
 * with fault code 1000 when the license manager reports the XML client disabled.
 */
package components.server.backend.soap;

import components.server.backend.soap.fault.ServiceFault;
import components.server.manager.LicenseManager;

import javax.jws.WebService;

@WebService(
		targetNamespace = "http://soapvendor.example/",
		endpointInterface = "components.server.backend.soap.IInternal"
)
public class Internal extends AgentFunctions implements IInternal {

	@Override
	public void checkSoapClientLicense() throws ServiceFault {
		if (!LicenseManager.getInstance().isXmlClientEnabled()) throw new ServiceFault("1000", "No Soap Client License found", "Invalid Service License");
	}
	
}
