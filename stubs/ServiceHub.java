/*
 * ServiceHub: stand-in for the partner's service hub that interfaces.evatic.ServiceContract pushes
 * device data to (external interface job), for tests and demos only. It takes what is sent, keeps
 * it in memory per external system id, and answers as the client reads it. Each call's operation
 * is the last path segment, so any endpoint path works.
 *
 * Start:  java -cp target/server-1.0.0.jar stubs/ServiceHub.java <port> [login password]
 *         (with both values, OpenContract must match them; without, any non-empty login is taken)
 * Point:  interface config interfaceEndpointUrl = http://localhost:<port>
 * Calls:  POST <path>/OpenContract {Login, Password} -> {SessionId}; the others need header X-Session
 *         GET  <path>/MappedCounters?systemId=..      -> {Counters:[..]}
 *         POST <path>/Devices|Supplies|Counters {SystemId, Devices:[..]} -> {Accepted: n}
 * Check:  POST <path>/admin/MappedCounters {SystemId, Counters:[..]}  sets the counters a system maps
 *         GET  <path>/admin/Data?systemId=..  -> {Devices:{deviceId: ..}, Supplies:{deviceId: [..]}, Counters:[..]}
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServiceHub {
	static final ObjectMapper JSON = new ObjectMapper();
	static String[] login;
	static final List<String> sessions = new ArrayList<>();
	/** system id -> mapped counter names. */
	static final Map<String, Object> mapped = new LinkedHashMap<>();
	/** system id -> {Devices: {deviceId: device}, Supplies: {deviceId: supplies}, Counters: [readings]}. */
	static final Map<String, Map<String, Object>> systems = new LinkedHashMap<>();

	public static void main(String[] a) throws Exception {
		int port = Integer.parseInt(a[0]);
		login = a.length >= 3 ? new String[] { a[1], a[2] } : null;
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/", ex -> {
			synchronized (ServiceHub.class) {
				try {
					route(ex);
				} catch (Exception e) {
					reply(ex, 500, obj("Message", String.valueOf(e)));
				}
			}
		});
		s.start();
		System.out.println("Service hub stand-in listening on port " + port);
	}

	static Map<String, Object> system(Object id) {
		return systems.computeIfAbsent(String.valueOf(id == null ? "" : id),
				k -> obj("Devices", new LinkedHashMap<>(), "Supplies", new LinkedHashMap<>(), "Counters", new ArrayList<>()));
	}

	@SuppressWarnings("unchecked")
	static void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		boolean admin = path.endsWith("/admin/" + op);
		if (admin && op.equals("MappedCounters")) {
			Map<String, Object> b = body(ex);
			mapped.put(String.valueOf(b.get("SystemId")), b.get("Counters"));
			reply(ex, 200, obj("SystemId", b.get("SystemId"), "Counters", b.get("Counters")));
			return;
		}
		if (admin && op.equals("Data")) {
			reply(ex, 200, system(query(ex, "systemId")));
			return;
		}
		if (op.equals("OpenContract")) {
			Map<String, Object> b = body(ex);
			boolean ok = login == null ? b.get("Login") != null && !"".equals(b.get("Login"))
					: login[0].equals(b.get("Login")) && login[1].equals(b.get("Password"));
			if (!ok) {
				reply(ex, 401, obj("Message", "login refused"));
				return;
			}
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			reply(ex, 200, obj("SessionId", id));
			return;
		}
		if (!sessions.contains(ex.getRequestHeaders().getFirst("X-Session"))) {
			reply(ex, 401, obj("Message", "no open contract"));
			return;
		}
		if (op.equals("MappedCounters")) {
			reply(ex, 200, obj("Counters", mapped.getOrDefault(String.valueOf(query(ex, "systemId")), List.of())));
			return;
		}
		Map<String, Object> b = body(ex);
		Map<String, Object> sys = system(b.get("SystemId"));
		int accepted = 0;
		for (Object o : (List<Object>) b.getOrDefault("Devices", List.of())) {
			Map<String, Object> d = (Map<String, Object>) o;
			switch (op) {
			case "Devices":
				((Map<String, Object>) sys.get("Devices")).put(String.valueOf(d.get("deviceId")), d);
				accepted++;
				break;
			case "Supplies":
				List<Object> supplies = (List<Object>) d.getOrDefault("supplyData", List.of());
				((Map<String, Object>) sys.get("Supplies")).put(String.valueOf(d.get("deviceId")), supplies);
				accepted += supplies.size();
				break;
			case "Counters":
				Map<String, Object> c = (Map<String, Object>) d.get("counterData");
				if (c == null) break;
				((List<Object>) sys.get("Counters")).add(obj("deviceId", d.get("deviceId"), "serialNo", d.get("serialNo"),
						"counterDate", c.get("counterDate"), "counterValues", c.get("counterValues")));
				accepted += ((List<Object>) c.getOrDefault("counterValues", List.of())).size();
				break;
			default:
				reply(ex, 404, obj("Message", "unknown operation " + op));
				return;
			}
		}
		reply(ex, 200, obj("Accepted", accepted));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> body(HttpExchange ex) throws IOException {
		JsonNode n = JSON.readTree(ex.getRequestBody());
		return n.isObject() ? JSON.convertValue(n, Map.class) : new LinkedHashMap<>();
	}

	static void reply(HttpExchange ex, int code, Object body) throws IOException {
		byte[] b = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String p : q.split("&")) {
				if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
