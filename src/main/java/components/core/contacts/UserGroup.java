package components.core.contacts;

import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

/**
 * One row of the user-to-agent-group assignment the store keeps for a login.
 */
@StoreMapper.Entity
public class UserGroup {
	public String userId;
	public String groupId;
	public Timestamp recordTimestamp;
}
