package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChangesList;

import java.util.Date;
import java.util.List;

/**
 * The logins of a client or customer.
 */
public class UserLoginList extends SyncList<UserLogin> {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getId(UserLogin item) {
		return item.userId;
	}

	@Override
	protected Date getTimestamp(UserLogin item) {
		return item.recordTimestamp;
	}

	@Override
	protected void deleted(UserLogin item, IAgentHandlers handlers) throws Exception {
		handlers.getStoreHandler().deleteLogin(item);
	}

	@Override
	protected String getObjectType() {
		return "UserLogin";
	}

	/** The login with exactly this name. */
	public UserLogin getByLogin(String login) throws InterruptedException {
		if (login == null)
			return null;
		getReadLock();
		try {
			for (UserLogin l : this) {
				if (login.equals(l.userLogin))
					return l;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	/** As getByLogin, but a login differing only in case or surrounding blanks matches too. */
	public UserLogin getByLoginEx(String login) throws InterruptedException {
		UserLogin res = getByLogin(login);
		if (res != null || login == null)
			return res;
		String name = login.trim();
		getReadLock();
		try {
			for (UserLogin l : this) {
				if (l.userLogin != null && name.equalsIgnoreCase(l.userLogin.trim()))
					return l;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Gives the logins edited in the GUI (sent without passwords) the passwords of the live ones
	 * in current; new logins and newly typed passwords stay as sent. Live logins not sent are kept
	 * (logins are deleted on their own route).
	 */
	public void setCurrent(UserLoginList current) throws InterruptedException {
		if (current == this)
			return;
		getWriteLock();
		try {
			for (UserLogin l : this) {
				UserLogin live = current.getById(l.userId);
				if (live != null && StringUtils.isNullOrEmpty(l.userPassword)) {
					l.userPassword = live.userPassword;
					l.twoPassPwd = live.twoPassPwd;
				}
				if (live != null)
					l.updateTimestamp(); // newer than the stored row, so the store writes the edit
			}
			for (UserLogin live : current.toArray(new UserLogin[0])) {
				if (getById(live.userId) == null)
					add(live);
			}
		} finally {
			releaseWriteLock();
		}
	}

	public boolean Sync(List<UserLogin> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers) throws Exception {
		return syncItems(received, local, remote, handlers);
	}
}
