/*
 * Bundles the per-agent handlers that AgentManager stores under getAgentId and hands out through
 * its own delegating getters. Besides the handlers, it carries the agent's sync id, a resync flag
 * and the thin agent client list.
 */
package components.agent.interfaces;

import components.common.configuration.DatabaseConfig;
import components.core.sync.ThinAgentClientList;

import java.util.logging.Logger;

/**
 * Holds the handlers of one agent's data on the server.
 */
public interface IAgentHandlers {
	String getAgentId();

	/**
	 * AgentManager.getAgentKey hashes the agent id together with this value into the AES key, and
	 * yields null while it is null or empty.
	 */
	String getSyncId();

	void setSyncId(String syncId);

	boolean isResyncNeeded();

	void setResyncNeeded(boolean resyncNeeded);

	void setDatabaseConfig(DatabaseConfig databaseConfig);

	void initConfigHandler(String agentDataPath) throws Exception;

	void initStoreHandler() throws Exception;

	void initStoreHandler(DatabaseConfig databaseConfig) throws Exception;

	void initLicenseHandler() throws Exception;

	void initHandlers(boolean loadData, boolean readOnly, Logger log) throws Exception;

	IConfigHandler getConfigHandler();

	components.core.interfaces.IContactHandler getContactHandler();

	IDeviceHandler getDeviceHandler();

	IStoreHandler getStoreHandler() throws Exception;

	IStoreHandler getStoreHandler(long slot) throws Exception;

	void clearStoreHandler() throws Exception;

	/**
	 * AgentManager calls this when the holder is replaced, removed or the manager is reset; only
	 * removeAgent lets its exception escape.
	 */
	void cleanStoreHandlers() throws Exception;

	ILicenseHandler getLicenseHandler();

	INotificationHandler getNotificationHandler();

	IAlertHandler getAlertHandler();

	ICommandHandler getCommandHandler();

	IDefinitionHandler getDefinitionHandler();

	ISessionDataHandler getSessionDataHandler();

	ThinAgentClientList getThinAgentClients();

	void setThinAgentClients(ThinAgentClientList thinAgentClients);
}
