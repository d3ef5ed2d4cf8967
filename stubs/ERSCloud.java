/*
 * ERSCloud: stand-in for the Epson ERS cloud (remote services: a status page per customer
 * device), for tests and demos only. It answers the JSON calls of extensions.epson.ers.ERSHandler
 * from the devices registered through /admin/devices, kept in memory: a token for the client
 * credentials, then the status page URL of a customer's device by serial number, or 404 when ERS
 * does not have that device for that customer.
 *
 * Start:  java -cp target/server-1.0.0.jar stubs/ERSCloud.java <port> [clientId clientSecret]
 *         (with both values, the credentials must match them; without, any non-empty clientId is taken)
 * Point:  ERSConfig ersUrl = http://localhost:<port>
 * Data:   POST /admin/devices {customerId, serialNo, model?, status?}
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ERSCloud {
	static final ObjectMapper JSON = new ObjectMapper();
	static final long TOKEN_SECONDS = 3600;
	static String[] client;
	static int port;
	/** token -> expiry (ms). */
	static final Map<String, Long> tokens = new LinkedHashMap<>();
	/** customerId + "/" + serialNo (upper case) -> device. */
	static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();

	public static void main(String[] a) throws Exception {
		port = Integer.parseInt(a[0]);
		client = a.length >= 3 ? new String[] { a[1], a[2] } : null;
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/", ex -> {
			synchronized (ERSCloud.class) {
				try {
					route(ex);
				} catch (Exception e) {
					reply(ex, 500, obj("error", String.valueOf(e)));
				}
			}
		});
		s.start();
		System.out.println("ERS cloud stand-in listening on port " + port);
	}

	static void route(HttpExchange ex) throws Exception {
		String m = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		if (m.equals("POST") && String.join("/", p).equals("admin/devices")) {
			Map<String, Object> b = body(ex);
			String key = b.get("customerId") + "/" + String.valueOf(b.get("serialNo")).toUpperCase();
			devices.put(key, obj("customerId", b.get("customerId"), "serialNo", b.get("serialNo"), "model", b.get("model"),
					"status", b.getOrDefault("status", "ready")));
			reply(ex, 200, devices.get(key));
			return;
		}
		if (m.equals("GET") && p[0].equals("status") && p.length == 3 && devices.containsKey(p[1] + "/" + p[2].toUpperCase())) {
			Map<String, Object> d = devices.get(p[1] + "/" + p[2].toUpperCase());
			byte[] b = ("<html><body><h1>" + d.get("model") + " " + d.get("serialNo") + "</h1><p>Status: " + d.get("status")
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		if (m.equals("POST") && String.join("/", p).equals("oauth/token")) {
			Map<String, Object> b = body(ex);
			boolean ok = client == null ? b.get("clientId") != null && !"".equals(b.get("clientId"))
					: client[0].equals(b.get("clientId")) && client[1].equals(b.get("clientSecret"));
			if (!ok) {
				reply(ex, 401, obj("error", "invalid_client"));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
			reply(ex, 200, obj("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS));
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Long exp = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
		if (exp == null || exp < System.currentTimeMillis()) {
			reply(ex, 401, obj("error", "invalid_token"));
			return;
		}
		if (m.equals("GET") && p.length == 5 && p[0].equals("customers") && p[2].equals("devices") && p[4].equals("statuspage")) {
			if (devices.containsKey(p[1] + "/" + p[3].toUpperCase())) {
				reply(ex, 200, obj("url", "http://localhost:" + port + "/status/" + p[1] + "/" + p[3]));
			} else {
				reply(ex, 404, obj("error", "device_not_found"));
			}
			return;
		}
		reply(ex, 404, obj("error", "not found: " + m + " " + ex.getRequestURI().getPath()));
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
}
