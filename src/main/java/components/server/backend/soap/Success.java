/*
 * Publishes the ISuccess endpoint using the operations inherited from SuccessFunctions.
 */
package components.server.backend.soap;

import javax.jws.WebService;

@WebService(
		targetNamespace = "http://soapvendor.example/",
		endpointInterface = "components.server.backend.soap.ISuccess"
)
public class Success extends SuccessFunctions implements ISuccess {

}
