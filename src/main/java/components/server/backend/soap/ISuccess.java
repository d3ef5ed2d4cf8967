/*
 * Combines the agent, customer and success operations into one SOAP endpoint contract that Success
 * implements, and adds no methods of its own.
 */
package components.server.backend.soap;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://soapvendor.example/")
@SOAPBinding(style=SOAPBinding.Style.DOCUMENT, parameterStyle=SOAPBinding.ParameterStyle.WRAPPED)
public interface ISuccess extends IAgentFunctions, ICustomerFunctions, ISuccessFunctions {

}
