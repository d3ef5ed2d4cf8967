package components.agent.interfaces;

/**
 * Per web session caches of one agent's data.
 */
public interface ISessionDataHandler {
	<T> T getCache(String sessionId, String name);

	void putCache(String sessionId, String name, Object data);

	void destroyCache(String sessionId);
}
