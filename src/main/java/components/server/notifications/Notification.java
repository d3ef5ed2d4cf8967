package components.server.notifications;

import java.io.IOException;
import java.sql.SQLException;

/**
 *
 * notifications that can be freely created, formatted, sent and received
 *
 */
public class Notification extends ServerNotificationBase {
	
	/**
	 * constructor
	 * 
	 * @param agentId
	 */
	public Notification(String agentId) {
		super(agentId);
	}

	/**
	 * Both overrides do nothing, so this type sends only the fields set on it directly.
	 */
	@Override
	public void build(Object recipient, Object objects) throws SQLException,
			IOException, Exception {
	}

	@Override
 	public void setSend(Object objects, String id) throws SQLException,
			IOException, Exception {
	}
}
