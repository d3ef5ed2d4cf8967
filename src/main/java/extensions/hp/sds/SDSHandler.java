/*
 * Sends JSON requests to the SDS service with the API key in a header and reads each answer into
 * the matching object type. Local agents and devices are translated to SDS ids through SDSConfig:
 * each agent maps to a customer id, and within a customer each local device id maps to an SDS
 * device id. initDealerSDS, initCustomerSDS and getConnectorKey write the ids they receive into
 * that config object, but this class never saves it. The provider must exist before customers are
 * created, and a customer before any device call. Device calls also need a mapping added through
 * SDSConfig.addSDSDeviceId. Calls that start a remote operation return its id, and getStatusResult
 * reads or waits for that operation's outcome.
 */
package extensions.hp.sds;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import extensions.hp.sds.objects.Connector;
import extensions.hp.sds.objects.CredentialStatus;
import extensions.hp.sds.objects.Customer;
import extensions.hp.sds.objects.DeviceList;
import extensions.hp.sds.objects.EventLog;
import extensions.hp.sds.objects.FirmwareInfoFrame;
import extensions.hp.sds.objects.OperationStatus;
import extensions.hp.sds.objects.RegistrationKey;
import extensions.hp.sds.objects.SupportedFeatures;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the HP SDS cloud (JSON over HTTP at SDSConfig.sdsUrl): dealer provider and customer
 * setup, connectors, devices, events, admin credentials, firmware, power cycle, discovery and
 * remote web page. Remote operations answer an operation id whose state getStatusResult reads.
 */
public class SDSHandler {
	private static SDSHandler instance = null;

	/**
	 * Replaced on every getInstance(config) call, so requests always use the URL and key of the
	 * latest config.
	 */
	private SDSConfig sdsConfig;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	/**
	 * Answer fields that the object types do not declare are skipped instead of failing the parse.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private SDSHandler(SDSConfig config) {
		this.sdsConfig = config;
	}

	/** Creates the handler or hands it the current config. */
	public static synchronized SDSHandler getInstance(SDSConfig config) {
		if (instance == null) {
			instance = new SDSHandler(config);
		} else {
			instance.sdsConfig = config;
		}
		return instance;
	}

	public static synchronized SDSHandler getInstance() {
		if (instance == null) throw new IllegalStateException("HP SDS handler not initialized");
		return instance;
	}

	public SDSConfig getSdsConfig() {
		return sdsConfig;
	}

	/**
	 * A null body sends no content and no Content-Type header. A body is any object, serialised to
	 * JSON. A JSON null answer yields null, which some callers check for.
	 */
	private <T> T call(String method, String path, Object body, Class<T> type) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(sdsConfig.getSdsUrl() + path))
				.timeout(Duration.ofSeconds(60))
				.header("Accept", "application/json")
				.header("X-Api-Key", sdsConfig.getSdsApiKey());
		if (body == null) {
			req.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			req.header("Content-Type", "application/json");
			req.method(method, HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
		}
		HttpResponse<String> resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
		// Every status from 300 up throws with the response body. Because the client is built
		// without a redirect policy, redirects also end up here.
		if (resp.statusCode() >= 300) {
			throw new Exception("HP SDS " + method + " " + path + " failed: " + resp.statusCode() + " " + resp.body());
		}
		return mapper.readValue(resp.body(), type);
	}

	private int customerId(String agentId) throws Exception {
		int id = sdsConfig.getSDSCustomerId(agentId);
		// A config value of 0 means the agent has no customer, so 0 and anything below it both
		// fail.
		if (id <= 0) throw new Exception("No HP SDS customer for Agent: " + agentId);
		return id;
	}

	/** Path of a local device mapped to its SDS device. */
	private String devicePath(String agentId, String deviceId) throws Exception {
		int cid = customerId(agentId);
		String sdsId = sdsConfig.getSDSDeviceId(cid, deviceId);
		if (sdsId == null) throw new Exception("Device " + deviceId + " is not matched with an HP SDS device");
		// The customer id goes in as a number and the SDS device id is encoded. For example,
		// customer 42 with device mapped to "X/1" gives "/customers/42/devices/X%2F1".
		return "/customers/" + cid + "/devices/" + enc(sdsId);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value, and each key must be a String.
		// map("Name","n","ExternalId","s") gives two entries. An odd count throws on the missing
		// value.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Registers the dealer as provider and keeps its id in the config. */
	public void initDealerSDS(String dealerNo, String serverId) throws Exception {
		Customer provider = call("POST", "/providers", map("Name", dealerNo, "ExternalId", serverId), Customer.class);
		// Without a positive id the config stays unchanged and no error is raised.
		if (provider != null && provider.Id > 0) {
			sdsConfig.setDealerProviderId(provider.Id);
		}
	}

	/** Creates the agent's customer under the dealer's provider and keeps its id. */
	public Customer initCustomerSDS(String agentId) throws Exception {
		// Depends on the id stored by initDealerSDS.
		if (sdsConfig.getDealerProviderId() <= 0) throw new Exception("HP SDS provider not set up");
		Customer customer = call("POST", "/providers/" + sdsConfig.getDealerProviderId() + "/customers",
				map("Name", agentId, "ExternalId", agentId), Customer.class);
		if (customer != null && customer.Id > 0) {
			sdsConfig.setSDSCustomerId(agentId, customer.Id);
			return customer;
		}
		// Null when the service returned no positive id; no customer is stored then.
		return null;
	}

	public Customer getCustomer(String agentId) throws Exception {
		return call("GET", "/customers/" + customerId(agentId), null, Customer.class);
	}

	public Customer updateCustomer(Customer customer) throws Exception {
		// The path comes from the object's own Id, not from an agent lookup.
		return call("PUT", "/customers/" + customer.Id, customer, Customer.class);
	}

	public List<Connector> getConnectors(int customerId) throws Exception {
		// Arrays.asList gives a fixed-size list backed by the parsed array.
		return Arrays.asList(call("GET", "/customers/" + customerId + "/connectors", null, Connector[].class));
	}

	/** Asks for a new connector registration key and keeps it for the agent; null without customer. */
	public RegistrationKey getConnectorKey(String agentId) throws Exception {
		int cid = sdsConfig.getSDSCustomerId(agentId);
		// Unlike customerId, a missing customer returns null here instead of throwing.
		if (cid <= 0) return null;
		RegistrationKey key = call("POST", "/customers/" + cid + "/registrationkeys", null, RegistrationKey.class);
		if (key == null || key.Value == null) return null;
		// The new key replaces any key previously kept for the agent.
		sdsConfig.setSDSConnectorKey(agentId, key.Value);
		return key;
	}

	public DeviceList getDevices(int customerId) throws Exception {
		return call("GET", "/customers/" + customerId + "/devices", null, DeviceList.class);
	}

	public EventLog getDeviceEventLog(String agentId, String deviceId, Date start) throws Exception {
		// The start time is passed as epoch milliseconds; without it the query is left off.
		String q = start == null ? "" : "?since=" + start.getTime();
		return call("GET", devicePath(agentId, deviceId) + "/events" + q, null, EventLog.class);
	}

	public FirmwareInfoFrame getDeviceFirmwareInfo(String agentId, String deviceId) throws Exception {
		return call("GET", devicePath(agentId, deviceId) + "/firmware", null, FirmwareInfoFrame.class);
	}

	public SupportedFeatures getDeviceSupportedFeatures(String agentId, String deviceId) throws Exception {
		return call("GET", devicePath(agentId, deviceId) + "/features", null, SupportedFeatures.class);
	}

	public CredentialStatus getCustomerDeviceCredentials(String agentId) throws Exception {
		return call("GET", "/customers/" + customerId(agentId) + "/credentials", null, CredentialStatus.class);
	}

	public CredentialStatus getDeviceCredentials(String agentId, String deviceId) throws Exception {
		return call("GET", devicePath(agentId, deviceId) + "/credentials", null, CredentialStatus.class);
	}

	/** The methods below start an operation and return its id. */
	public String setCustomerDeviceCredentials(String agentId, String userName, String password) throws Exception {
		// Only the operation id is returned; its outcome is read later through getStatusResult.
		return call("PUT", "/customers/" + customerId(agentId) + "/credentials",
				map("UserName", userName, "Password", password), OperationStatus.class).Id;
	}

	public String setDeviceCredentials(String agentId, String deviceId, String userName, String password) throws Exception {
		return call("PUT", devicePath(agentId, deviceId) + "/credentials",
				map("UserName", userName, "Password", password), OperationStatus.class).Id;
	}

	public String powerCycleDevice(String agentId, String deviceId) throws Exception {
		return call("POST", devicePath(agentId, deviceId) + "/powercycle", null, OperationStatus.class).Id;
	}

	public String intallDeviceFirmware(String agentId, String deviceId, String firmwareVersion) throws Exception {
		return call("POST", devicePath(agentId, deviceId) + "/firmware", map("Version", firmwareVersion), OperationStatus.class).Id;
	}

	public String autoDiscoverDevices(String agentId) throws Exception {
		return call("POST", "/customers/" + customerId(agentId) + "/discovery", null, OperationStatus.class).Id;
	}

	/** Reads an operation's state; with wait it polls up to 30 s while the result is "Pending". */
	public OperationStatus getStatusResult(String agentId, String operationId, boolean wait) throws Exception {
		String path = "/customers/" + customerId(agentId) + "/operations/" + enc(operationId);
		OperationStatus status = call("GET", path, null, OperationStatus.class);
		// With wait, this makes at most 30 more reads one second apart. It stops as soon as Result
		// is no longer "Pending" in any letter case, or is null. Without wait there is a single
		// read.
		for (int i = 0; wait && i < 30 && "Pending".equalsIgnoreCase(status.Result); i++) {
			// An interrupt during the wait propagates as InterruptedException.
			Thread.sleep(1000);
			status = call("GET", path, null, OperationStatus.class);
		}
		return status;
	}

	/** A one-time address of the device's web page through the connector. */
	public String getRemoteEWSUrl(String agentId, String deviceId) throws Exception {
		// Null when the answer has no Url field.
		return call("POST", devicePath(agentId, deviceId) + "/ews", null, JsonNode.class).path("Url").asText(null);
	}
}
