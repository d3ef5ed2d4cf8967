package components.agent.handler;

import components.agent.interfaces.ISessionDataHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per web session caches of one agent's data (e.g. a filtered device list the GUI pages through).
 */
public class SessionDataHandler implements ISessionDataHandler {
	private final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<String, Map<String, Object>>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getCache(String sessionId, String name) {
		Map<String, Object> c = caches.get(sessionId);
		return c == null ? null : (T) c.get(name);
	}

	@Override
	public void putCache(String sessionId, String name, Object data) {
		caches.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<String, Object>()).put(name, data);
	}

	@Override
	public void destroyCache(String sessionId) {
		caches.remove(sessionId);
	}
}
