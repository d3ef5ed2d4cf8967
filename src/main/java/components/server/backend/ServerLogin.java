/*
 * Builds the UserLogin for a request from the user that Jetty authenticated for the session, then
 * reloads it from the contact list and fills in server mode, branding and license or support
 * state. When an agentId parameter is present, license data comes from that agent's license
 * handler; otherwise it comes from the server-wide license manager. A fixed contact id is mapped
 * onto a clone of the admin login with all management rights enabled.
 */
package components.server.backend;

import components.agent.manager.AgentManager;
import components.base.cipher.Utils;
import components.base.utils.StringUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LicenseManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Authentication;

public class ServerLogin implements IBackendLogin {
  protected boolean  noLogin 		    = false;
  protected boolean  allowBranding  = false;

  /**
   * Sixteen random bytes drawn once per instance, so getHMACDigest returns the same value for as
   * long as this instance lives.
   */
  private byte[] hmacDigest	= Utils.randomByteString(16);
  
  @Override
  public UserLogin getLogin(HttpServletRequest req) throws InterruptedException {
    UserLogin login = null;

    // Jetty's security layer stores the authenticated identity under this session key; if it is
    // absent, login stays null and the method returns null.
    Authentication authentication = (Authentication) req.getSession().getAttribute("org.eclipse.jetty.security.UserIdentity");
    if (authentication != null) login = ((ServerLoginService.KnownUser) ((Authentication.User) authentication).getUserIdentity().getUserPrincipal()).getUser();

    if (login != null) {
      // This contact id gets the admin login's data with every right switched on and the automatic
      // manager and monitor modes off.
      if (login.contactId.equals("33333333333333333333333333333333")) {
        login = ContactManager.getInstance().getClient().logins.getByLogin("admin");
        // The flags below are set on the clone() result, not on the object held in the logins
        // list.
        login = login.clone();
        
        login.hideElements = false;
        login.manageAgents = true;
        login.manageConfig = true;
        login.manageDevices = true;
        login.manageNotifications = true;
        login.manageUsers = true;
        login.manageSupplies = true;
        login.autoManager = false;
        login.autoMonitor = false;
        login.monitorDevices = true;
        login.useServiceModule = true;
        login.viewStatistics = true;
        
        login.assignedAgents = "";
      } else {
        // Other users are re-read by userId from the client's logins, so the method returns the
        // stored login rather than the object held in the session.
        login = ContactManager.getInstance().getClient().logins.getById(login.userId);
      }
      
      login.serverMode = true;
      // Server-wide default, overwritten below when an agentId parameter selects a specific agent.
      login.isFlat = LicenseManager.getInstance().isFlatEnabled() || isAllowBranding();

      // Only this branch sets isLicenseOut and licenseUntil; only the server branch sets
      // externalInterfaceEnabled.
      if (!StringUtils.isNullOrEmpty(req.getParameter("agentId"))) {
        String agentId = req.getParameter("agentId").toString();
        login.isFlat = AgentManager.getInstance().getLicenseHandler(agentId).isFlatEnabled() || isAllowBranding();
        
        login.isLicenseInvalid = AgentManager.getInstance().getLicenseHandler(agentId).getAgentLicenses().isInvalid();
        login.isSupportInvalid = AgentManager.getInstance().getLicenseHandler(agentId).getAgentLicenses().isSupportInvalid();
        
        login.isSupportOut = !AgentManager.getInstance().getLicenseHandler(agentId).hasSupport();
        login.isLicenseOut = !AgentManager.getInstance().getLicenseHandler(agentId).hasLicense();
        
        if (AgentManager.getInstance().getLicenseHandler(agentId).getSupportUntil() != null)
          login.supportUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(agentId).getSupportUntil());     
        if (AgentManager.getInstance().getLicenseHandler(agentId).getLicenseUntil() != null)
          login.licenseUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(agentId).getLicenseUntil());

      } else {
        login.isLicenseInvalid = LicenseManager.getInstance().getServerLicenses().isInvalid();
        login.isSupportInvalid = LicenseManager.getInstance().getServerLicenses().isSupportInvalid();
        
        login.isSupportOut = !LicenseManager.getInstance().hasSupport();

        login.externalInterfaceEnabled = ConfigManager.getInterfaceConfig().isInterfaceEnabled();
        
        if (LicenseManager.getInstance().getSupportUntil() != null)
          login.supportUntil = new SimpleDateFormat("dd.MM.yyyy").format(LicenseManager.getInstance().getSupportUntil());
      }
    }

    return login;
  }
  
  @Override
  public boolean isNoLogin() {
    return noLogin;
  }
  
  public void setNoLogin(boolean noLogin) {
    this.noLogin = noLogin;
  }

  public void setAllowBranding(boolean allowBranding) {
    this.allowBranding = allowBranding;
  }

  public boolean isAllowBranding() {
    return allowBranding;
  }
  
  @Override
  public String getHMACDigest() {
    try {
      return new String(hmacDigest, "ASCII");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    return null;
  }
}
