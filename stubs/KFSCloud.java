/*
 * KFSCloud: stand-in for the Kyocera KFS cloud (fleet services: device groups per customer
 * licence, devices with their toner serials), for tests and demos only. It answers the JSON calls
 * of extensions.kyocera.kfs.KFSHandler from what it was given, kept in memory: groups and devices
 * registered through the /admin/... calls. As the real service does, the first group list after a
 * login is only being prepared (status 202) and a second call returns it.
 *
 * Start:  java -cp target/server-1.0.0.jar stubs/KFSCloud.java <port> [apiId apiPassword userId password]
 *         (with the four values, a login must match them; without, any non-empty apiId is taken)
 * Point:  KFSConfig kfsUrl = http://localhost:<port>
 * Data:   POST /admin/groups  {groupId?, parentGroupId?, groupName, customerName, customerId, expired?}
 *         POST /admin/devices {deviceId?, groupId, serialNumber, macAddress, ipAddress, modelName, managed?,
 *                              blackTonerSerialNumber, cyanTonerSerialNumber, magentaTonerSerialNumber, yellowTonerSerialNumber}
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

public class KFSCloud {
	static final ObjectMapper JSON = new ObjectMapper();
	static String[] login;
	static int port;
	static long nextId = 1;
	/** token -> number of group list calls made with it. */
	static final Map<String, Integer> tokens = new LinkedHashMap<>();
	static final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
	/** device id -> device; internal keys start with "_". */
	static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
	static final String[] ATTRS = { "serialNumber", "macAddress", "ipAddress", "modelName", "blackTonerSerialNumber",
			"cyanTonerSerialNumber", "magentaTonerSerialNumber", "yellowTonerSerialNumber" };

	public static void main(String[] a) throws Exception {
		port = Integer.parseInt(a[0]);
		login = a.length >= 5 ? new String[] { a[1], a[2], a[3], a[4] } : null;
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/", ex -> {
			synchronized (KFSCloud.class) {
				try {
					route(ex);
				} catch (Exception e) {
					reply(ex, 500, obj("status", status(500, String.valueOf(e))));
				}
			}
		});
		s.start();
		System.out.println("KFS cloud stand-in listening on port " + port);
	}

	static Map<String, Object> status(int code, String message) {
		return obj("code", code, "message", message);
	}

	/** A group as listed, with its device counts worked out from the registered devices. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> groupView(Map<String, Object> g) {
		int total = 0, managed = 0;
		for (Map<String, Object> d : devices.values()) {
			if (d.get("groupId").equals(g.get("groupId"))) {
				total++;
				if (!Boolean.FALSE.equals(d.get("_managed"))) managed++;
			}
		}
		Map<String, Object> at = new LinkedHashMap<>((Map<String, Object>) g.get("attributes"));
		at.put("totalDeviceCount", total);
		at.put("managedDeviceCount", managed);
		return obj("groupId", g.get("groupId"), "parentGroupId", g.get("parentGroupId"), "attributes", at);
	}

	static Map<String, Object> deviceView(Map<String, Object> d) {
		Map<String, Object> r = new LinkedHashMap<>();
		d.forEach((k, v) -> { if (!k.startsWith("_")) r.put(k, v); });
		return r;
	}

	/** The group and, with depth above 1, its subgroups down to that depth. */
	static void collect(String groupId, int depth, List<Object> out) {
		for (Map<String, Object> d : devices.values()) {
			if (d.get("groupId").equals(groupId)) out.add(deviceView(d));
		}
		if (depth <= 1) return;
		for (Map<String, Object> g : groups.values()) {
			if (groupId.equals(g.get("parentGroupId"))) collect((String) g.get("groupId"), depth - 1, out);
		}
	}

	@SuppressWarnings("unchecked")
	static void route(HttpExchange ex) throws Exception {
		String m = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		if (p[0].equals("admin") && p.length == 2 && m.equals("POST")) {
			Map<String, Object> b = body(ex);
			if (p[1].equals("groups")) {
				String id = (String) b.getOrDefault("groupId", "G" + nextId++);
				Map<String, Object> at = obj("groupName", b.get("groupName"), "customerName", b.get("customerName"),
						"customerId", b.get("customerId"), "expired", Boolean.TRUE.equals(b.get("expired")));
				groups.put(id, obj("groupId", id, "parentGroupId", b.get("parentGroupId"), "attributes", at));
				reply(ex, 200, groupView(groups.get(id)));
				return;
			}
			if (p[1].equals("devices") && groups.containsKey(b.get("groupId"))) {
				Map<String, Object> d = null;
				for (Map<String, Object> x : devices.values()) {
					if (((Map<String, Object>) x.get("attributes")).get("serialNumber").equals(b.get("serialNumber"))) d = x;
				}
				if (d == null) {
					String id = (String) b.getOrDefault("deviceId", "D" + nextId++);
					devices.put(id, d = obj("deviceId", id));
				}
				d.put("groupId", b.get("groupId"));
				d.put("_managed", !Boolean.FALSE.equals(b.get("managed")));
				Map<String, Object> at = new LinkedHashMap<>();
				for (String k : ATTRS) at.put(k, b.get(k));
				d.put("attributes", at);
				reply(ex, 200, deviceView(d));
				return;
			}
		}
		if (p[0].equals("portal") && p.length == 3 && devices.containsKey(p[2])) {
			Map<String, Object> at = (Map<String, Object>) devices.get(p[2]).get("attributes");
			byte[] b = ("<html><body><h1>" + at.get("modelName") + "</h1><p>Serial " + at.get("serialNumber") + "</p></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		if (p[0].equals("login") && m.equals("POST")) {
			Map<String, Object> b = body(ex);
			boolean ok = login == null ? b.get("apiId") != null && !"".equals(b.get("apiId"))
					: login[0].equals(b.get("apiId")) && login[1].equals(b.get("apiPassword")) && login[2].equals(b.get("userId"))
							&& login[3].equals(b.get("password"));
			if (!ok) {
				reply(ex, 200, obj("status", status(401, "invalid credentials")));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, 0);
			reply(ex, 200, obj("status", status(200, "OK"), "accessToken", token));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
		if (!tokens.containsKey(token)) {
			reply(ex, 401, obj("status", status(401, "not logged in")));
			return;
		}
		if (m.equals("GET") && p[0].equals("groups")) {
			if (p.length == 1) {
				int calls = tokens.merge(token, 1, Integer::sum);
				if (calls == 1) {
					reply(ex, 200, obj("status", status(202, "group list is being prepared"), "groups", List.of()));
					return;
				}
				List<Object> gl = new ArrayList<>();
				for (Map<String, Object> g : groups.values()) gl.add(groupView(g));
				reply(ex, 200, obj("status", status(200, "OK"), "groups", gl));
				return;
			}
			if (p.length == 3 && p[2].equals("devices") && groups.containsKey(p[1])) {
				List<Object> dl = new ArrayList<>();
				String depth = query(ex, "depth");
				collect(p[1], depth == null ? 1 : Integer.parseInt(depth), dl);
				reply(ex, 200, obj("status", status(200, "OK"), "devices", dl));
				return;
			}
		}
		if (m.equals("GET") && p[0].equals("devices") && p.length >= 2) {
			Map<String, Object> d = devices.get(p[1]);
			if (d == null) {
				reply(ex, 404, obj("status", status(404, "unknown device"), "devices", List.of()));
				return;
			}
			if (p.length == 2) {
				reply(ex, 200, obj("status", status(200, "OK"), "devices", List.of(deviceView(d))));
				return;
			}
			if (p[2].equals("deeplink")) {
				reply(ex, 200, obj("status", status(200, "OK"), "url", "http://localhost:" + port + "/portal/devices/" + p[1]));
				return;
			}
		}
		reply(ex, 404, obj("status", status(404, "not found: " + m + " " + ex.getRequestURI().getPath())));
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
