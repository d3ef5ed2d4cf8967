package components.core.contacts;

import components.agent.interfaces.IAgentHandlers;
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

	/** Replaces the entries by those of current (the live logins, with their passwords). */
	public void setCurrent(UserLoginList current) throws InterruptedException {
		if (current == this)
			return;
		current.getReadLock();
		getWriteLock();
		try {
			clear();
			addAll(current);
		} finally {
			releaseWriteLock();
			current.releaseReadLock();
		}
	}

	public boolean Sync(List<UserLogin> received, ObjectChangesList local, ObjectChangesList remote, IAgentHandlers handlers) throws Exception {
		return syncItems(received, local, remote, handlers);
	}
}
