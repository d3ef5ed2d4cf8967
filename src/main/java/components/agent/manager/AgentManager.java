package components.agent.manager;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDefinitionHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.ILicenseHandler;
import components.agent.interfaces.IStoreHandler;
import components.base.error.ErrorHandler;
import components.core.interfaces.IContactHandler;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the handler holders of all agents known to the server, by agent id.
 */
public class AgentManager {
	private static AgentManager instance = null;

	private final Map<String, IAgentHandlers> holders = new ConcurrentHashMap<String, IAgentHandlers>();
	/** When false, store handlers are closed again by clearStoreHandler. */
	private final boolean keepStoresOpen;

	private AgentManager(boolean keepStoresOpen) {
		this.keepStoresOpen = keepStoresOpen;
	}

	/**
	 * (Re)creates the manager. With reset the holders of a former instance have their stores
	 * closed and are dropped.
	 */
	public static synchronized void initInstance(boolean reset, boolean keepStoresOpen) {
		if (instance != null && reset) {
			for (IAgentHandlers h : instance.holders.values()) {
				try {
					h.cleanStoreHandlers();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			}
		}
		if (instance == null || reset)
			instance = new AgentManager(keepStoresOpen);
	}

	public static AgentManager getInstance() {
		if (instance == null)
			initInstance(false, false);
		return instance;
	}

	public boolean isKeepStoresOpen() {
		return keepStoresOpen;
	}

	public IAgentHandlers addAgent(IAgentHandlers holder) {
		IAgentHandlers old = holders.put(holder.getAgentId(), holder);
		if (old != null && old != holder) {
			try {
				old.cleanStoreHandlers();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
		return holder;
	}

	public void removeAgent(String agentId) throws Exception {
		IAgentHandlers old = holders.remove(agentId);
		if (old != null)
			old.cleanStoreHandlers();
	}

	public IAgentHandlers getAgentHandlerHolder(String agentId) {
		return agentId == null ? null : holders.get(agentId);
	}

	private IAgentHandlers holder(String agentId) {
		IAgentHandlers h = getAgentHandlerHolder(agentId);
		if (h == null)
			throw new IllegalArgumentException("Unknown agent: " + agentId);
		return h;
	}

	public IConfigHandler getConfigHandler(String agentId) {
		return holder(agentId).getConfigHandler();
	}

	public IContactHandler getContactHandler(String agentId) {
		return holder(agentId).getContactHandler();
	}

	public IDeviceHandler getDeviceHandler(String agentId) {
		return holder(agentId).getDeviceHandler();
	}

	public ILicenseHandler getLicenseHandler(String agentId) {
		return holder(agentId).getLicenseHandler();
	}

	public IDefinitionHandler getDefinitionHandler(String agentId) {
		return holder(agentId).getDefinitionHandler();
	}

	public IStoreHandler getStoreHandler(String agentId) throws Exception {
		return holder(agentId).getStoreHandler();
	}

	public IStoreHandler getStoreHandler(String agentId, long slot) throws Exception {
		return holder(agentId).getStoreHandler(slot);
	}

	/**
	 * The key that crypts the sync archives of an agent (level 3): derived from agent id and
	 * sync id, so both sides know it once the agent got its sync id. Null before that.
	 */
	public Key getAgentKey(String agentId) throws Exception {
		IAgentHandlers h = getAgentHandlerHolder(agentId);
		if (h == null || h.getSyncId() == null || h.getSyncId().isEmpty())
			return null;
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((agentId + ":" + h.getSyncId()).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
