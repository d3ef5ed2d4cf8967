/*
 * Pushes device data to the hub over HTTP. openContract must run first, because it stores the
 * endpoint and the session id that every later request sends as a header. Each push serializes the
 * devices by their public field names, wraps them with the current system id and returns the count
 * the hub reports. Any status other than 200 raises an exception.
 */
package interfaces.evatic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import interfaces.IServiceContract;
import interfaces.common.DeviceData;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the partner's service hub (JSON over HTTP at the interface endpoint): opens a session
 * with the login, then pushes devices, supplies and counters for the current external system id.
 */
public class ServiceContract implements IServiceContract {
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	private final ObjectMapper mapper = new ObjectMapper();
	private String endpointUrl;
	private String sessionId;
	/**
	 * Empty rather than null, so the query and the SystemId field always get a string.
	 */
	private String systemId = "";

	@Override
	public void openContract(String login, String password, String endpointUrl) throws Exception {
		this.endpointUrl = endpointUrl;
		ObjectNode body = mapper.createObjectNode().put("Login", login).put("Password", password);
		// asText(null) yields null when SessionId is absent or JSON null, which aborts the open.
		sessionId = send("OpenContract", body).path("SessionId").asText(null);
		if (sessionId == null) throw new Exception("Service hub gave no session");
	}

	@Override
	public void setExternalSystemId(String systemId) {
		this.systemId = systemId == null ? "" : systemId;
	}

	@Override
	public List<String> getMappedCounters() throws Exception {
		// The system id is URL-encoded into the query, and a missing Counters array gives an empty
		// list.
		JsonNode res = mapper.readTree(request(HttpRequest.newBuilder(URI.create(endpointUrl + "/MappedCounters?systemId="
				+ URLEncoder.encode(systemId, StandardCharsets.UTF_8))).GET(), "MappedCounters"));
		List<String> names = new ArrayList<String>();
		for (JsonNode n : res.path("Counters")) names.add(n.asText());
		return names;
	}

	/** Device master data only; supplies and counters have their own pushes. */
	@Override
	public int pushDeviceData(List<DeviceData> devices) throws Exception {
		ArrayNode list = mapper.createArrayNode();
		for (DeviceData d : devices) {
			// The field names of DeviceData become the JSON keys, e.g. serialNo.
			ObjectNode n = mapper.valueToTree(d);
			n.remove("counterData");
			n.remove("supplyData");
			list.add(n);
		}
		return push("Devices", list);
	}

	@Override
	public int pushSupplyData(List<DeviceData> devices) throws Exception {
		ArrayNode list = mapper.createArrayNode();
		for (DeviceData d : devices) {
			// Devices without supplies are left out, and each entry is the device key plus its
			// supply list.
			if (!d.supplyData.isEmpty()) list.add(key(d).set("supplyData", mapper.valueToTree(d.supplyData)));
		}
		return push("Supplies", list);
	}

	@Override
	public int pushCounterData(List<DeviceData> devices) throws Exception {
		ArrayNode list = mapper.createArrayNode();
		for (DeviceData d : devices) {
			// Devices without a counter reading are left out.
			if (d.counterData != null) list.add(key(d).set("counterData", mapper.valueToTree(d.counterData)));
		}
		return push("Counters", list);
	}

	/**
	 * Identifies a device in supply and counter pushes by its id and serial number.
	 */
	private ObjectNode key(DeviceData d) {
		return mapper.createObjectNode().put("deviceId", d.deviceId).put("serialNo", d.serialNo);
	}

	/** Sends one kind of data; the hub answers how many items it took. */
	private int push(String operation, ArrayNode devices) throws Exception {
		ObjectNode body = mapper.createObjectNode().put("SystemId", systemId);
		body.set("Devices", devices);
		// A missing Accepted field counts as 0.
		return send(operation, body).path("Accepted").asInt();
	}

	private JsonNode send(String operation, JsonNode body) throws Exception {
		return mapper.readTree(request(HttpRequest.newBuilder(URI.create(endpointUrl + "/" + operation))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))), operation));
	}

	private String request(HttpRequest.Builder req, String operation) throws Exception {
		// Before openContract there is no session, so the header is left off.
		if (sessionId != null) req.header("X-Session", sessionId);
		// Only 200 counts as success, so other 2xx codes throw as well. Requests may take up to
		// 120 seconds.
		HttpResponse<String> resp = client.send(req.timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200) throw new Exception("Service hub " + operation + " failed: " + resp.statusCode() + " " + resp.body());
		return resp.body();
	}
}
