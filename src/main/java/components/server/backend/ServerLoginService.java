/*
 * Authenticates web logins for Jetty against the current client's login list, with an optional
 * second factor. getUser looks up a login and builds an identity: a KnownUser principal holding
 * the password credential, role principals taken from the login's permission flags, and, for
 * e-mail or SMS login types, a freshly generated one-time code as a second credential. login
 * checks the password, sends that code, and records the identity in _users. login2 then checks the
 * code. validate accepts an identity only when its name is in _users and its principal reports
 * itself authenticated.
 */
package components.server.backend;

import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.PasswordGenerator;
import components.base.utils.StringUtils;
import components.common.backend.login.LoginTypes;
import components.common.backend.login.UserLogin;
import components.common.sms.EsendexSMS;
import components.core.contacts.Client;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.NotificationManager;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Credential;

public class ServerLoginService extends AbstractLifeCycle implements LoginService
{

	/**
	 * Key for the HMAC-MD5 digest of the stored password in getUser; while empty, the stored
	 * password value itself becomes the credential.
	 */
	private String authDigest = "";

	public ServerLoginService(String name)
	{
		this.setName(name);
	}

	public ServerLoginService()
	{
		this.setName(Branding.serverShortName);
	}

	/**
	 * hmac becomes authDigest, so stored passwords are compared as HMAC-MD5 digests keyed with it.
	 */
	public ServerLoginService(String name, String hmac)
	{
		setName(name);
		authDigest = hmac;
	}

	/** Login service name */
	protected String _name;
	protected IdentityService _identityService = new DefaultIdentityService();

	/**
	 * Built once per service, with the configured generated-password length passed as both
	 * constructor arguments; it produces the one-time codes for two-factor logins.
	 */
	protected final PasswordGenerator _pwGenerator = new PasswordGenerator(ConfigManager.getSystemConfig().getGeneratedPasswordLength(), ConfigManager.getSystemConfig().getGeneratedPasswordLength());

	/**
	 * Identities that passed login, keyed by principal name; a later login under the same name
	 * replaces the earlier entry, and validate reads this map.
	 */
	protected final ConcurrentMap<String, UserIdentity> _users = new ConcurrentHashMap<String, UserIdentity>();

	public String getAuthDigest()
	{
		return authDigest;
	}
	/**
	 * Get the name of the login service
	 */
	public String getName()
	{
		return _name;
	}

	public IdentityService getIdentityService()
	{
		return _identityService;
	}

	/**
	 * Set the IdentityService to use. The default is a {@link DefaultIdentityService} configured for non SSO support.
	 * This method can only be called when the service
	 * is stopped.
	 */
	public void setIdentityService(IdentityService identityService)
	{
		if (isRunning())
			throw new IllegalStateException("Running");
		_identityService = identityService;
	}

	/**
	 * Set the name of the LoginService This method can only be called when the service is stopped.
	 *
	 * @param name
	 *            The name of the LoginService
	 */
	public void setName(String name)
	{
		if (isRunning())
			throw new IllegalStateException("Running");
		_name = name;
	}

	/**
	 * @see org.eclipse.jetty.util.component.AbstractLifeCycle#doStart()
	 */
	protected void doStart() throws Exception
	{
		super.doStart();
	}

	/**
	 * @see org.eclipse.jetty.util.component.AbstractLifeCycle#doStop()
	 */
	protected void doStop() throws Exception
	{
		super.doStop();
	}

	/**
	 * Principal that never authenticates: every check returns false and the name is fixed.
	 */
	public static class Anonymous implements UserPrincipal, Serializable {
		private static final long serialVersionUID = 1097640442553284845L;

		public boolean isAuthenticated() {
			return false;
		}

		public String getName() {
			return "Anonymous";
		}

		public boolean authenticate(Object credentials) {
			return false;
		}

		public boolean authenticate2(Object credentials) {
			return false;
		}
	}

	/**
	 * authenticate checks the first factor (password), authenticate2 the second (one-time code);
	 * isAuthenticated reports the state these leave behind.
	 */
	public interface UserPrincipal extends Principal, Serializable {
		boolean authenticate(Object credentials);

		boolean authenticate2(Object credentials);

		boolean isAuthenticated();
	}

	public static class RolePrincipal implements Principal, Serializable {
		private static final long serialVersionUID = 2998397924051854402L;

        private final String _roleName;

		public RolePrincipal(String name)
		{
			_roleName = name;
		}

		public String getName()
		{
			return _roleName;
		}
	}

	public static class KnownUser implements UserPrincipal, Serializable {
		private static final long serialVersionUID = -6226920753748399662L;
		private final Credential _credential;
		private final Credential _credential2;
		private final UserLogin _userLogin;
		private boolean _twoPathAuth;
		private boolean _qrAuth;
		private boolean _authenticated;

		/**
		 * Single-factor form: the password credential is used for both checks, and the two-factor
		 * flags stay false.
		 */
		public KnownUser(UserLogin userLogin, Credential credential)
		{
			_credential = credential;
			_credential2 = credential;
			_userLogin = userLogin;

		}

		public KnownUser(UserLogin userLogin, Credential credential, boolean twoPathAuth, boolean qrAuth, Credential credential2)
		{
			_credential = credential;
			_credential2 = credential2;
			_userLogin = userLogin;
			_twoPathAuth = twoPathAuth;
			_qrAuth = qrAuth;
		}

		/**
		 * In two-factor mode a correct password is returned as true but does not set
		 * _authenticated, so isAuthenticated stays false until authenticate2 succeeds; a null
		 * credential always fails.
		 */
		public boolean authenticate(Object credentials)
		{
			if (_twoPathAuth)
				return (_credential != null && _credential.check(credentials));
			else
			{
				_authenticated = (_credential != null && _credential.check(credentials));
				return _authenticated;
			}
		}

		/**
		 * Overwrites _authenticated with the result, so a wrong code after an earlier success
		 * resets it to false.
		 */
		public boolean authenticate2(Object credentials)
		{
			_authenticated = (_credential2 != null && _credential2.check(credentials));
			return _authenticated;
		}

		public String getName()
		{
			return _userLogin.userLogin;
		}

		public boolean isAuthenticated()
		{
			return _authenticated;
		}

		public boolean is2PathAuth()
		{
			return _twoPathAuth;
		}

		public boolean isQrAuth()
		{
			return _qrAuth;
		}

		public String toString()
		{
			return _userLogin.userLogin;
		}

		public UserLogin getUser()
		{
			return _userLogin;
		}
	}

	/**
	 * Logout a user.
	 *
	 */
	public void logout(UserIdentity user)
	{
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _name + "]";
	}

	/**
	 * Builds the identity of a client login, with its credentials and roles.
	 * For e-mail or SMS two-factor logins a one-time password is generated.
	 *
	 * @param userName
	 * @return the identity, or null if the login is unknown or has no GUI rights.
	 *
	 */
	public synchronized UserIdentity getUser(String userName) throws InterruptedException {
		// The name is trimmed before lookup, so " bob " and "bob" resolve to the same login; a
		// null name throws here.
		String r = userName.trim();
		UserLogin userLogin = null;
		UserIdentity identity = null;
		Client c = ContactManager.getInstance().getClient();
		userLogin = c.logins.getByLoginEx(r);
		if (userLogin != null) {
			// Logins without GUI rights get null, the same as unknown names.
			if (!userLogin.hasGUIRights()) {
				return null;
			}
			Credential credential = null;
			Principal userPrincipal = null;
			if ((userLogin.loginType == LoginTypes.emailPassword.getValue())
					|| (userLogin.loginType == LoginTypes.smsPassword.getValue())) {
				// A new code is written to the shared UserLogin on every call, so each login
				// attempt replaces the code issued by the previous one.
				userLogin.twoPassPwd = new String(_pwGenerator.generatePassword());
				String md5HMAC = userLogin.userPassword;
				if (!StringUtils.isNullOrEmpty(authDigest)) {
					md5HMAC = Utils.hmacDigest(userLogin.userPassword, authDigest, "HmacMD5");
				}
				credential = Credential.getCredential(md5HMAC);
				Credential credential2 = Credential.getCredential(userLogin.twoPassPwd);
				userPrincipal = new KnownUser(userLogin, credential, true, false, credential2);
			} else {
				String md5HMAC = userLogin.userPassword;
				if (!StringUtils.isNullOrEmpty(authDigest)) {
					md5HMAC = Utils.hmacDigest(userLogin.userPassword, authDigest, "HmacMD5");
				}
				credential = Credential.getCredential(md5HMAC);
				userPrincipal = new KnownUser(userLogin, credential);
			}
			Subject subject = new Subject();
			subject.getPrincipals().add(userPrincipal);
			// "user" is always present; for example a login with only manageUsers set and
			// writeAccess false gets user, manageUsers and readOnly.
			List<String> roles = new ArrayList<String>();
			roles.add("user");
			if (userLogin.manageAgents)
				roles.add("manageAgents");
			if (userLogin.manageConfig)
				roles.add("manageConfig");
			if (userLogin.manageDevices)
				roles.add("manageDevices");
			if (userLogin.manageUsers)
				roles.add("manageUsers");
			if (userLogin.manageNotifications)
				roles.add("manageNotifications");
			if (userLogin.manageSupplies)
				roles.add("manageSupplies");
			if (userLogin.monitorDevices)
				roles.add("monitorDevices");
			if (userLogin.useServiceModule)
				roles.add("useServiceModule");
			if (userLogin.useSoapService)
				roles.add("useSoapService");
			if (userLogin.viewStatistics)
				roles.add("viewStatistics");
			if (!userLogin.writeAccess)
				roles.add("readOnly");

			// Roles go both into the subject as principals and into the array passed to
			// newUserIdentity.
			for (String r1 : roles)
				subject.getPrincipals().add(new RolePrincipal(r1));

			// The subject is frozen before being handed to the identity service, so later
			// principal changes throw.
			subject.setReadOnly();
			identity = _identityService.newUserIdentity(subject, userPrincipal, roles.toArray(new String[roles.size()]));
		}
		return identity;
	}

	/**
	 * Second step for e-mail or SMS logins, called with the identity from login; other login types
	 * always get null.
	 */
	public UserIdentity login2(UserIdentity userIdentity, Object credentials) {
		KnownUser knownUser = (KnownUser) userIdentity.getUserPrincipal();
		if ((knownUser.getUser().loginType == LoginTypes.emailPassword.getValue())
				|| (knownUser.getUser().loginType == LoginTypes.smsPassword.getValue())
				) {
			if (knownUser.authenticate2(credentials)) {
				// A correct code is consumed and the failure counter reset.
				knownUser.getUser().twoPassPwd = "";
				knownUser.getUser().twoPassPwdTryCount = 0;
				return userIdentity;
			} else {
				knownUser.getUser().twoPassPwdTryCount++;
				// From a count of 2, one more wrong code reaches 3, and both the counter and the
				// stored code are cleared.
				if (knownUser.getUser().twoPassPwdTryCount >= 3) {
					knownUser.getUser().twoPassPwdTryCount = 0;
					knownUser.getUser().twoPassPwd = "";
				}
			}
		}
		return null;
	}

	public UserIdentity login(String username, final Object credentials, javax.servlet.ServletRequest request) {
		if (username == null) {
			return null;
		}
		// An interrupt during lookup is reported and leaves user null, so the call returns null
		// like an unknown name.
		UserIdentity user = null;
		try {
			user = this.getUser(username);
		} catch (InterruptedException e) {
			ErrorHandler.handleException(e);
		}
		if (user == null) {
			return null;
		}

		UserPrincipal principal = (UserPrincipal) user.getUserPrincipal();
		KnownUser knownUser = (KnownUser) user.getUserPrincipal();
		// Principals flagged for QR auth are returned before any credential check and are not put
		// in _users.
		if (knownUser.isQrAuth())
			return user;

		// In no-login mode the identity is recorded and returned without checking credentials.
		if (ServerBackendService.getInstance().backendLogin.isNoLogin()) {
			_users.put(principal.getName(), user);
			return user;
		}

		if (principal.authenticate(credentials)) {
			// Only after the password matches is the one-time code from getUser sent to the
			// login's passwordTarget, by e-mail or SMS.
			if ((knownUser.getUser().loginType == LoginTypes.emailPassword.getValue())) {
				try {
					NotificationManager.getInstance().buildTwoPassAuthetication(knownUser.getUser());
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
					LogManager.logger.getLog().severe("Failed to send 2Factor eMail for User: " + knownUser.getUser().passwordTarget);
					// If sending fails, the code is cleared and the caller gets the
					// unauthenticated identity rather than null.
					knownUser.getUser().twoPassPwd = "";
					return UserIdentity.UNAUTHENTICATED_IDENTITY;
				}
			} else
			if ((knownUser.getUser().loginType == LoginTypes.smsPassword.getValue())) {
				try {
					// The SMS sender becomes "SC" plus the client's contact number when one is
					// set, otherwise this default.
					String sender = "SC2Factor";
					if (!StringUtils.isNullOrEmpty(ContactManager.getInstance().getClient().contactNo)) {
						sender = "SC" + ContactManager.getInstance().getClient().contactNo;
					}
					if (!EsendexSMS.sendEsendexSMS(sender, knownUser.getUser().passwordTarget, knownUser.getUser().twoPassPwd)) {
						LogManager.logger.getLog().severe("Failed to send 2Factor SMS for User: " + knownUser.getUser().userLogin + " to " + knownUser.getUser().passwordTarget);
						knownUser.getUser().twoPassPwd = "";
						return UserIdentity.UNAUTHENTICATED_IDENTITY;
					}
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
					LogManager.logger.getLog().severe("Failed to send 2Factor SMS for User: " + knownUser.getUser().userLogin + " to " + knownUser.getUser().passwordTarget);
					knownUser.getUser().twoPassPwd = "";
					return UserIdentity.UNAUTHENTICATED_IDENTITY;
				}
			}
			// Two-factor users are recorded here too, but validate stays false for them until
			// login2 succeeds.
			_users.put(user.getUserPrincipal().getName(), user);
			return user;
		}
		// A wrong password yields the unauthenticated identity, while an unknown login yields
		// null.
		return UserIdentity.UNAUTHENTICATED_IDENTITY;
	}

	public boolean validate(UserIdentity user)
	{
		// Both conditions must hold: the name must have passed login and the principal must be
		// authenticated.
		if (_users.containsKey(user.getUserPrincipal().getName()))
		{
			UserPrincipal principal = (UserPrincipal) user.getUserPrincipal();
			return (principal.isAuthenticated());
		}
		else
			return false;
	}
}
