/*
 * Hands out new identifiers for the server store. Agent ids are integers counted up from the
 * largest id loaded from the agents table, while contact, part, event, user and notification ids
 * are fresh UUID strings from StringUtils. Each getter is synchronized and also holds the
 * inherited write lock, which is released in a finally. loadStoreIds has to run before getAgentId
 * so that numbering continues after the rows already stored.
 */
package components.server.store;

import components.base.utils.StringUtils;
import components.common.store.StoreIdManager;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ServerStoreIdManager extends StoreIdManager{
	int agentId;
	int contactId;
	int userId;
	
	public synchronized int getAgentId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			// For example, if loadStoreIds read a maximum of 41, the next call returns 42 and the
			// one after returns 43.
			agentId++;
			return agentId;
		}finally {
			this.releaseWriteLock();
		}
	}
	public synchronized String getContactId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			return StringUtils.getUUDIString();
		}finally {
			this.releaseWriteLock();
		}
	}
	public synchronized String getPartId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			return StringUtils.getUUDIString();
		}finally {
			this.releaseWriteLock();
		}
	}
	public synchronized String getEventId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			return StringUtils.getUUDIString();
		}finally {
			this.releaseWriteLock();
		}
	}
	public synchronized String getUserId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			return StringUtils.getUUDIString();
		}finally {
			this.releaseWriteLock();
		}
	}
	public synchronized String getNotificationId() throws InterruptedException
	{
		try {
			this.getWriteLock();
			return StringUtils.getUUDIString();
		}finally {
			this.releaseWriteLock();
		}
	}
	
	public void loadStoreIds(ServerStore store) throws SQLException, InterruptedException
	{
		String sql = "";
		ResultSet rs = null;
		try {
			this.getWriteLock();
			sql = "SELECT MAX(id) as id FROM agents";
			rs = store.getResultSet(sql,false);
			// MAX over an empty table yields one row with SQL NULL, and getInt maps that to 0, so
			// numbering then starts at 1.
			if (rs.next())
			{
				agentId = rs.getInt(1);
			}
			rs.close();
		}finally {
			this.releaseWriteLock();
		}
			
	}
}
