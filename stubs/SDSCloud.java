/*
 * SDSCloud: stand-in for the HP SDS cloud service (device management for a dealer's customers),
 * for tests and demos only. It answers the JSON calls of extensions.hp.sds.SDSHandler from what it
 * was given, kept in memory: providers and customers the server created, connectors and devices
 * registered through the /connector/... calls (what a connector at the customer's site would do),
 * events reported, credentials set, operations started.
 *
 * Start:  java -cp target/server-1.0.0.jar stubs/SDSCloud.java <port> [apiKey]
 * Point:  SDSConfig sdsUrl = http://localhost:<port>  (sdsApiKey must equal apiKey when given)
 * Site side (auth by the registration key the server fetched for a customer):
 *   POST /connector/register {Key, Name, Status?}            register a connector (Status "ok" by default)
 *   POST /connector/devices  {Key, SerialNumber, MacAddress, IpAddress, Model, FirmwareVersion,
 *                             AvailableFirmware:[{Version, Description}], Features:[..]?}
 *   POST /connector/events   {Key, SerialNumber, Code, Description, Severity}
 *   GET  /connector/installer?key=..                         the installer download (a text here)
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SDSCloud {
	static final ObjectMapper JSON = new ObjectMapper();
	static final List<String> FEATURES = List.of("PowerCycle", "FirmwareUpdate", "RemoteEws", "Credentials");
	static String apiKey;
	static int port;
	static long nextId = 1;
	static final Map<Long, Map<String, Object>> providers = new LinkedHashMap<>();
	/** customer id -> customer (internal keys start with "_"). */
	static final Map<Long, Map<String, Object>> customers = new LinkedHashMap<>();
	static final Map<Long, List<Map<String, Object>>> connectors = new LinkedHashMap<>();
	static final Map<String, Long> keys = new LinkedHashMap<>();
	/** customer id -> device id -> device (with _events, _firmware, _features, _credentials). */
	static final Map<Long, Map<String, Map<String, Object>>> devices = new LinkedHashMap<>();
	static final Map<Long, Map<String, Object>> credentials = new LinkedHashMap<>();
	static final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
	static final Map<String, Map<String, Object>> ewsTokens = new LinkedHashMap<>();

	public static void main(String[] a) throws Exception {
		port = Integer.parseInt(a[0]);
		apiKey = a.length > 1 ? a[1] : null;
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/", ex -> {
			synchronized (SDSCloud.class) {
				try {
					route(ex);
				} catch (Exception e) {
					reply(ex, 500, obj("Message", String.valueOf(e)));
				}
			}
		});
		s.start();
		System.out.println("SDS cloud stand-in listening on port " + port);
	}

	/** The public fields of an entry (keys not starting with "_"). */
	static Map<String, Object> pub(Map<String, Object> m) {
		Map<String, Object> r = new LinkedHashMap<>();
		m.forEach((k, v) -> { if (!k.startsWith("_")) r.put(k, v); });
		return r;
	}

	static List<Map<String, Object>> pubList(Collection<Map<String, Object>> c) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> m : c) r.add(pub(m));
		return r;
	}

	static boolean connectorOnline(long cid) {
		for (Map<String, Object> c : connectors.getOrDefault(cid, List.of())) {
			if ("ok".equalsIgnoreCase((String) c.get("Status"))) return true;
		}
		return false;
	}

	/** Starts an operation; its result shows after a short time, as the remote side works. */
	static Map<String, Object> operation(long cid, String name, String result) {
		Map<String, Object> op = obj("Id", UUID.randomUUID().toString(), "Operation", name, "Result", "Pending",
				"_customer", cid, "_done", System.currentTimeMillis() + 1500, "_result", result);
		operations.put((String) op.get("Id"), op);
		return pub(op);
	}

	static Map<String, Object> event(String code, String description, String severity) {
		return obj("Code", code, "Description", description, "Severity", severity, "Timestamp", System.currentTimeMillis());
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.computeIfAbsent(key, k -> new ArrayList<>());
	}

	static Map<String, Object> credentialsOf(Map<String, Object> m) {
		return m == null ? obj("UserName", null, "PasswordSet", false, "LastModified", null) : m;
	}

	static Map<String, Object> setCredentials(Map<String, Object> b) {
		return obj("UserName", b.get("UserName"), "PasswordSet", b.get("Password") != null && !"".equals(b.get("Password")),
				"LastModified", System.currentTimeMillis());
	}

	static void route(HttpExchange ex) throws Exception {
		String m = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		if (p[0].equals("connector")) {
			connector(ex, m, p[p.length - 1]);
			return;
		}
		if (p[0].equals("ews") && p.length == 2 && ewsTokens.containsKey(p[1])) {
			Map<String, Object> d = ewsTokens.get(p[1]);
			byte[] b = ("<html><body><h1>" + d.get("Model") + "</h1><p>Serial " + d.get("SerialNumber") + ", IP " + d.get("IpAddress")
					+ ", firmware " + d.get("FirmwareVersion") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		if (apiKey != null && !apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
			reply(ex, 401, obj("Message", "invalid api key"));
			return;
		}
		if (p[0].equals("providers") && m.equals("POST")) {
			Map<String, Object> b = body(ex);
			if (p.length == 1) {
				for (Map<String, Object> pr : providers.values()) {
					if (b.get("ExternalId") != null && b.get("ExternalId").equals(pr.get("ExternalId"))) { reply(ex, 200, pr); return; }
				}
				Map<String, Object> pr = obj("Id", nextId++, "Name", b.get("Name"), "ExternalId", b.get("ExternalId"));
				providers.put((Long) pr.get("Id"), pr);
				reply(ex, 200, pr);
				return;
			}
			if (p.length == 3 && p[2].equals("customers") && providers.containsKey(Long.valueOf(p[1]))) {
				for (Map<String, Object> c : customers.values()) {
					if (c.get("_provider").equals(Long.valueOf(p[1])) && b.get("ExternalId") != null && b.get("ExternalId").equals(c.get("ExternalId"))) {
						reply(ex, 200, pub(c));
						return;
					}
				}
				Map<String, Object> c = obj("Id", nextId++, "Name", b.get("Name"), "ExternalId", b.get("ExternalId"),
						"ContactName", b.get("ContactName"), "ContactEmail", b.get("ContactEmail"), "_provider", Long.valueOf(p[1]));
				customers.put((Long) c.get("Id"), c);
				reply(ex, 200, pub(c));
				return;
			}
		}
		if (p[0].equals("customers") && p.length >= 2 && p[1].matches("\\d+") && customers.containsKey(Long.valueOf(p[1]))) {
			long cid = Long.parseLong(p[1]);
			customer(ex, m, p, cid, customers.get(cid));
			return;
		}
		reply(ex, 404, obj("Message", "not found: " + m + " " + ex.getRequestURI().getPath()));
	}

	static void customer(HttpExchange ex, String m, String[] p, long cid, Map<String, Object> c) throws Exception {
		String sub = p.length > 2 ? p[2] : "";
		switch (sub + " " + m) {
		case " GET":
			reply(ex, 200, pub(c));
			return;
		case " PUT":
			Map<String, Object> b = body(ex);
			for (String k : new String[] { "Name", "ContactName", "ContactEmail" }) {
				if (b.containsKey(k)) c.put(k, b.get(k));
			}
			reply(ex, 200, pub(c));
			return;
		case "connectors GET":
			reply(ex, 200, connectors.getOrDefault(cid, List.of()));
			return;
		case "registrationkeys POST":
			String key = UUID.randomUUID().toString();
			keys.put(key, cid);
			reply(ex, 200, obj("Value", key, "Expires", System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
			return;
		case "credentials GET":
			reply(ex, 200, credentialsOf(credentials.get(cid)));
			return;
		case "credentials PUT":
			credentials.put(cid, setCredentials(body(ex)));
			reply(ex, 200, operation(cid, "SetCustomerDeviceCredentials", "Success"));
			return;
		case "discovery POST":
			reply(ex, 200, operation(cid, "AutoDiscoverDevices", connectorOnline(cid) ? "Success" : "Failed: no connector online"));
			return;
		case "operations GET":
			Map<String, Object> op = p.length > 3 ? operations.get(p[3]) : null;
			if (op == null || !op.get("_customer").equals(cid)) break;
			if ((Long) op.get("_done") <= System.currentTimeMillis()) op.put("Result", op.get("_result"));
			reply(ex, 200, pub(op));
			return;
		case "devices GET":
			if (p.length == 3) {
				reply(ex, 200, pubList(devices.getOrDefault(cid, Map.of()).values()));
				return;
			}
		default:
			if (sub.equals("devices") && p.length >= 4 && devices.getOrDefault(cid, Map.of()).containsKey(p[3])) {
				device(ex, m, p.length > 4 ? p[4] : "", cid, devices.get(cid).get(p[3]));
				return;
			}
		}
		reply(ex, 404, obj("Message", "not found: " + m + " " + ex.getRequestURI().getPath()));
	}

	@SuppressWarnings("unchecked")
	static void device(HttpExchange ex, String m, String sub, long cid, Map<String, Object> d) throws Exception {
		boolean online = connectorOnline(cid);
		switch (sub + " " + m) {
		case " GET":
			reply(ex, 200, pub(d));
			return;
		case "events GET":
			String since = query(ex, "since");
			List<Map<String, Object>> ev = new ArrayList<>();
			for (Map<String, Object> e : list(d, "_events")) {
				if (since == null || (Long) e.get("Timestamp") >= Long.parseLong(since)) ev.add(e);
			}
			reply(ex, 200, obj("EventCodes", ev));
			return;
		case "firmware GET":
			reply(ex, 200, obj("CurrentVersion", d.get("FirmwareVersion"), "FirmwareImageInfo", list(d, "_firmware")));
			return;
		case "firmware POST":
			String v = (String) body(ex).get("Version");
			String res = "Failed: firmware version " + v + " not available";
			for (Map<String, Object> f : list(d, "_firmware")) {
				if (f.get("Version").equals(v)) res = online ? "Success" : "Failed: no connector online";
			}
			if (res.equals("Success")) {
				d.put("FirmwareVersion", v);
				list(d, "_events").add(event("FirmwareUpdate", "Firmware updated to " + v, "Info"));
			}
			reply(ex, 200, operation(cid, "InstallDeviceFirmware", res));
			return;
		case "features GET":
			reply(ex, 200, obj("Features", d.getOrDefault("_features", FEATURES)));
			return;
		case "powercycle POST":
			if (online) list(d, "_events").add(event("PowerCycle", "Device power cycled remotely", "Info"));
			reply(ex, 200, operation(cid, "PowerCycleDevice", online ? "Success" : "Failed: no connector online"));
			return;
		case "ews POST":
			if (!online) {
				reply(ex, 409, obj("Message", "no connector online"));
				return;
			}
			String token = UUID.randomUUID().toString();
			ewsTokens.put(token, d);
			reply(ex, 200, obj("Url", "http://localhost:" + port + "/ews/" + token));
			return;
		case "credentials GET":
			reply(ex, 200, credentialsOf((Map<String, Object>) d.get("_credentials")));
			return;
		case "credentials PUT":
			d.put("_credentials", setCredentials(body(ex)));
			reply(ex, 200, operation(cid, "SetDeviceCredentials", online ? "Success" : "Failed: no connector online"));
			return;
		}
		reply(ex, 404, obj("Message", "not found: " + m + " " + ex.getRequestURI().getPath()));
	}

	/** Calls of the connector at the customer's site. */
	static void connector(HttpExchange ex, String m, String op) throws Exception {
		if (op.equals("installer")) {
			Long cid = keys.get(query(ex, "key"));
			if (cid == null) {
				reply(ex, 404, obj("Message", "unknown key"));
				return;
			}
			byte[] b = ("SDS connector installer stand-in for customer " + cid + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		Map<String, Object> b = body(ex);
		Long cid = keys.get((String) b.get("Key"));
		if (cid == null || !m.equals("POST")) {
			reply(ex, 403, obj("Message", "unknown registration key"));
			return;
		}
		Map<String, Map<String, Object>> devs = devices.computeIfAbsent(cid, k -> new LinkedHashMap<>());
		Map<String, Object> d = null;
		for (Map<String, Object> x : devs.values()) {
			if (x.get("SerialNumber") != null && x.get("SerialNumber").equals(b.get("SerialNumber"))) d = x;
		}
		switch (op) {
		case "register":
			List<Map<String, Object>> cons = connectors.computeIfAbsent(cid, k -> new ArrayList<>());
			Map<String, Object> con = null;
			for (Map<String, Object> x : cons) {
				if (x.get("Name").equals(b.get("Name"))) con = x;
			}
			if (con == null) cons.add(con = obj("Id", String.valueOf(nextId++), "Name", b.getOrDefault("Name", "Connector")));
			con.put("Status", b.getOrDefault("Status", "ok"));
			reply(ex, 200, con);
			return;
		case "devices":
			if (d == null) {
				d = obj("Id", String.valueOf(nextId++));
				devs.put((String) d.get("Id"), d);
			}
			for (String k : new String[] { "SerialNumber", "MacAddress", "IpAddress", "Model", "FirmwareVersion" }) d.put(k, b.get(k));
			d.put("Status", "online");
			if (b.get("AvailableFirmware") != null) d.put("_firmware", b.get("AvailableFirmware"));
			if (b.get("Features") != null) d.put("_features", b.get("Features"));
			reply(ex, 200, pub(d));
			return;
		case "events":
			if (d == null) break;
			list(d, "_events").add(event((String) b.get("Code"), (String) b.get("Description"), (String) b.getOrDefault("Severity", "Info")));
			reply(ex, 200, obj("Events", list(d, "_events").size()));
			return;
		}
		reply(ex, 404, obj("Message", "unknown device or call"));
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
