/*
 * Declares four SOAP operations: registering an agent, authenticating an HTTP session, and
 * attaching a location to an agent or to a customer. Each is document/literal wrapped in the
 * shared namespace and reports failure through ServiceFault, whose FaultInfo becomes the SOAP
 * fault detail.
 */
package components.server.backend.soap;

import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.server.backend.soap.fault.ServiceFault;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlElement;

@WebService(targetNamespace = "http://soapvendor.example/")
@SOAPBinding(style=SOAPBinding.Style.DOCUMENT, parameterStyle=SOAPBinding.ParameterStyle.WRAPPED)
public interface ISuccessFunctions {

	/**
	 * The required flag marks agentId as mandatory in the generated schema; customer has no such
	 * flag and may be omitted.
	 */
	@WebMethod
	void addAgent(@WebParam(name = "agentId", targetNamespace = "http://soapvendor.example/")
			@XmlElement(required=true) String agentId,
			@WebParam(name = "customer", targetNamespace = "http://soapvendor.example/") Customer customer)
		throws ServiceFault;

	/**
	 * authString carries a session ID and a password joined by a semicolon.
	 */
	@WebMethod
	void authenticateSession(@WebParam(name = "authString", targetNamespace = "http://soapvendor.example/")
			@XmlElement(required=true) String authString)
		throws ServiceFault;

	/**
	 * Returns the location's contactId as it stands after the server has handled the location.
	 */
	@WebMethod
	String setAgentLocation(@WebParam(name = "agentId", targetNamespace = "http://soapvendor.example/") String agentId,
			@WebParam(name = "location", targetNamespace = "http://soapvendor.example/") Location location,
			@WebParam(name = "ipRanges", targetNamespace = "http://soapvendor.example/") String ipRanges)
		throws ServiceFault;

	@WebMethod
	String setCustomerLocation(@WebParam(name = "customerNo", targetNamespace = "http://soapvendor.example/") String customerNo,
			@WebParam(name = "location", targetNamespace = "http://soapvendor.example/") Location location,
			@WebParam(name = "ipRanges", targetNamespace = "http://soapvendor.example/") String ipRanges)
		throws ServiceFault;
}
