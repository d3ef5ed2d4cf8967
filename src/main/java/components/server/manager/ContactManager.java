package components.server.manager;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.JSONMapper;
import components.core.contacts.Client;
import components.core.contacts.RecipientGroup;

/**
 * The dealer's Client of this server with its contacts and logins, kept in memory and saved to the
 * server store. A store without a client (first start) gets a new Client with the "admin" login.
 */
public class ContactManager {
	/** login name and first password of the administrator (the appliance's admin reset uses the same) */
	public static final String ADMIN_LOGIN = "admin";
	private static final String ADMIN_PASSWORD = "simple";

	private static ContactManager instance = null;

	private Client client = new Client();
	private boolean loaded = false;

	/**
	 * Loads the client on the first call, and again on later calls while the store could not be read.
	 */
	public static synchronized ContactManager getInstance() {
		if (instance == null) {
			instance = new ContactManager();
		}
		if (!instance.loaded) {
			instance.load();
		}
		return instance;
	}

	private void load() {
		try {
			Client c = new Client();
			StoreManager.getInstance().loadClient(c);
			if (StringUtils.isNullOrEmpty(c.contactId)) {
				c = createClient();
			}
			client = c;
			loaded = true;
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable to load the client data from the server store");
			ErrorHandler.handleException(e);
		}
	}

	/**
	 * First start: the client and its administrator login, saved at once.
	 */
	private Client createClient() throws Exception {
		Client c = new Client();
		UserLogin admin = new UserLogin();
		admin.userLogin = ADMIN_LOGIN;
		admin.userPassword = ADMIN_PASSWORD;
		admin.writeAccess = true;
		admin.manageAgents = true;
		admin.manageConfig = true;
		admin.manageDevices = true;
		admin.manageNotifications = true;
		admin.manageSupplies = true;
		admin.manageUsers = true;
		admin.monitorDevices = true;
		admin.useServiceModule = true;
		admin.viewStatistics = true;
		c.logins.add(admin);
		c.updateTimestamp();
		StoreManager.getInstance().persistContact(c);
		LogManager.logger.getLog().warning("New client created with the login \"" + ADMIN_LOGIN + "\"; change its password");
		return c;
	}

	public Client getClient() {
		return client;
	}

	/**
	 * A copy of the client for the GUI, SOAP and mails: the logins carry no passwords.
	 */
	public Client getClientSafe() throws Exception {
		client.getReadLock();
		Client copy;
		try {
			copy = (Client) JSONMapper.fromJSON(JSONMapper.toJSON(client), Client.class);
		} finally {
			client.releaseReadLock();
		}
		for (UserLogin l : copy.logins) {
			l.userPassword = "";
			l.twoPassPwd = "";
		}
		return copy;
	}

	/**
	 * Replaces the client by one edited in the GUI; its logins must already carry the stored ones
	 * (logins.setCurrent). It keeps the stored id, so saving updates the same record.
	 */
	public synchronized void setClientSafe(Client newClient) {
		if (StringUtils.isNullOrEmpty(newClient.contactId)) {
			newClient.contactId = client.contactId;
		}
		client = newClient;
	}

	public void persistClient() throws Exception {
		StoreManager.getInstance().persistContact(client);
	}

	public UserLogin getLogin(String userId) throws InterruptedException {
		return client.logins.getById(userId);
	}

	/**
	 * Removes a login from the client and the store. The administrator login stays.
	 */
	public void deleteLogin(UserLogin login) throws Exception {
		UserLogin stored = client.logins.getById(login.userId);
		if (stored == null) {
			return;
		}
		if (ADMIN_LOGIN.equals(stored.userLogin)) {
			throw new Exception("The login \"" + ADMIN_LOGIN + "\" cannot be deleted");
		}
		client.logins.getWriteLock();
		try {
			client.logins.remove(stored);
		} finally {
			client.logins.releaseWriteLock();
		}
		StoreManager.getInstance().deleteLogin(stored);
	}

	/**
	 * The server keeps no recipient groups of its own (its store has none): its notifications name
	 * their recipients directly (group "0"), so no id resolves to a group here.
	 */
	public RecipientGroup getRecipientGroup(String groupId) {
		return null;
	}
}
