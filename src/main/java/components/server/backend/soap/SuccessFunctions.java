/*
 * Implements the success SOAP operations on top of AgentFunctions: each looks up an agent, changes
 * its data through the agent's handlers and returns. Every operation but authenticateSession runs
 * the inherited license check first, outside its try block, then funnels failures through
 * SoapErrorHandler. ServiceFaults are logged and rethrown unchanged, and any other exception is
 * logged and wrapped in a 500 fault. authenticateSession instead finds a Jetty HTTP session by ID
 * and repeats the login for that session's user.
 */
package components.server.backend.soap;

import components.base.exceptions.ExceptionUtils;
import components.common.contacts.ContactTypes;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.server.agentdata.Agent;
import components.server.backend.ServerBackendService;
import components.server.backend.ServerLoginService;
import components.server.backend.soap.fault.ServiceFault;
import components.server.manager.ConfigManager;
import components.server.manager.ServerManager;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.util.security.Credential;

public class SuccessFunctions extends AgentFunctions implements ISuccessFunctions {

	@Override
	public void addAgent(String agentId, Customer customer) throws ServiceFault {
		// Runs before the try block, so a fault it throws reaches the caller without being logged
		// here.
		checkLicense(agentId, "");
		try {
			Agent agent = ServerManager.getInstance().getAgent(agentId);
			// An existing agent gives fault 400; the catch below logs it and rethrows it as is.
			if (agent != null) throw new ServiceFault("400", "Agent Allready exists", "agentId: " + agentId);
			ServerManager.getInstance().addAgent(agentId, "Success");
			// The agent is looked up again after creation because the result of addAgent is not
			// used; the customer is then assigned to the object this lookup returns.
			agent = this.getAgentByAgentId(agentId);
			agent.customer = customer;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
	
	
	@Override
	public String setAgentLocation(String agentId, Location location, String ipRanges) throws ServiceFault {
		checkLicense(agentId, "");
		try {
			Agent agent = this.getAgentByAgentId(agentId);
			// The incoming location is forced to the Location contact type and stamped before
			// either handler sees it.
			location.contactType = ContactTypes.Location.getValue();
			location.updateTimestamp();
			// Creating the location and creating a device group are switched separately by the
			// SOAP interface config; with both off, the call only returns the contactId the caller
			// sent.
			if (ConfigManager.getSoapInterfaceConfig().isAllowLocationCreate())
				agent.getAgentHandler().getContactHandler().addUpdateLocation(location);
			if (ConfigManager.getSoapInterfaceConfig().isAllowGroupCreate())
				agent.getAgentHandler().getDeviceHandler().createGroupFromLocation(location, null, null, ipRanges);
			return location.contactId;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	@Override
	public String setCustomerLocation(String customerNo, Location location, String ipRanges) throws ServiceFault {
		checkLicense(customerNo, "");
		try {
			// Same flow as setAgentLocation but keyed by customer number and without the config
			// switches, so both the location and the group are always written.
			Agent agent = this.getAgentByCustomerNo(customerNo);
			location.contactType = ContactTypes.Location.getValue();
			location.updateTimestamp();
			agent.getAgentHandler().getContactHandler().addUpdateLocation(location);
			agent.getAgentHandler().getDeviceHandler().createGroupFromLocation(location, null, null, ipRanges);
			return location.contactId;
		} catch (ServiceFault e) {
			SoapErrorHandler.handleException(e);
			throw e;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			// Here the fault detail is e.toString(), not the full message chain used by the other
			// operations.
			throw new ServiceFault("500", "Internal Server Error", e.toString());
		}
	}
	
	@Override
	public void authenticateSession(String authString) throws ServiceFault {
		// authString is "<sessionId>;<password>"
		String[] split = authString.split(";");
		String sessionId = split[0];
		String passwd = split[1];
		// If no session has this ID, or the session holds no Jetty user identity, the method
		// returns without doing anything.
		HttpSession session = ServerBackendService.getInstance().contextHandler.getSessionHandler().getSessionManager().getHttpSession(sessionId);
		if (session != null) {
			Authentication authentication = (Authentication) session.getAttribute("org.eclipse.jetty.security.UserIdentity");
			if (authentication != null) {
				// The casts expect the identity to come from ServerLoginService, whose KnownUser
				// principal exposes the user record; twoPassPwdTryCount is set to 1 only around
				// the login call and reset to 0 after it returns, and the result of login is not
				// used.
				ServerLoginService.UserPrincipal principal = (ServerLoginService.UserPrincipal) ((Authentication.User)authentication).getUserIdentity().getUserPrincipal();
				((ServerLoginService.KnownUser)principal).getUser().twoPassPwdTryCount = 1;
				ServerBackendService.getInstance().securityHandler.getLoginService().login(principal.getName(), Credential.getCredential(passwd), null);
				((ServerLoginService.KnownUser)principal).getUser().twoPassPwdTryCount = 0;
			}
		}
	}

}
