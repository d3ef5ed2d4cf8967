/*
 * Declares the SOAP endpoint contract that joins the agent and customer operations with a license
 * check, all document/literal wrapped in one namespace.
 */
package components.server.backend.soap;

import components.server.backend.soap.fault.ServiceFault;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://soapvendor.example/")
@SOAPBinding(style=SOAPBinding.Style.DOCUMENT, parameterStyle=SOAPBinding.ParameterStyle.WRAPPED)
public interface IInternal extends IAgentFunctions, ICustomerFunctions {

	@WebMethod
	void checkSoapClientLicense() throws ServiceFault;

}
