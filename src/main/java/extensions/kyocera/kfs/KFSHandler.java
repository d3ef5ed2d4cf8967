/*
 * Talks to the KFS REST API for the matching code. A single shared instance builds each request
 * from the current KFSConfig, sends it with one HTTP client and maps the JSON answer to a response
 * object. Every call except login needs the access token from an earlier doApiLogin, while
 * getDeepLinkUrl logs in by itself. Failed HTTP statuses raise exceptions, and each method checks
 * the KFS status code in the body in its own way.
 */
package extensions.kyocera.kfs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import extensions.kyocera.kfs.objects.DeviceResponse;
import extensions.kyocera.kfs.objects.GroupResponse;
import extensions.kyocera.kfs.objects.LoginResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the Kyocera KFS cloud (JSON over HTTP at KFSConfig.kfsUrl): login, group tree, devices
 * of a group, one device, and the deep link to a device's page.
 */
public class KFSHandler {
	private static KFSHandler instance = null;

	private KFSConfig kfsConfig;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private KFSHandler(KFSConfig config) {
		this.kfsConfig = config;
	}

	/**
	 * The first call creates the instance. Later calls keep it and only swap in the new config, so
	 * every holder of the instance sees the change.
	 */
	public static synchronized KFSHandler getInstance(KFSConfig config) {
		if (instance == null) {
			instance = new KFSHandler(config);
		} else {
			instance.kfsConfig = config;
		}
		return instance;
	}

	/**
	 * Throws until the overload taking a config has run once.
	 */
	public static synchronized KFSHandler getInstance() {
		if (instance == null) throw new IllegalStateException("Kyocera KFS handler not initialized");
		return instance;
	}

	public KFSConfig getKfsConfig() {
		return kfsConfig;
	}

	/**
	 * The path is appended to the configured base URL as it stands, so it must begin with a slash
	 * and carry its own query. A null body sends the method without content.
	 */
	private <T> T call(String method, String path, String token, Object body, Class<T> type) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(kfsConfig.getKfsUrl() + path))
				.timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
		if (token != null) req.header("Authorization", "Bearer " + token);
		if (body == null) {
			req.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			req.header("Content-Type", "application/json");
			req.method(method, HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
		}
		HttpResponse<String> resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
		// Statuses below 300 and also 404 go on to parsing, so a 404 answer reaches the caller as
		// a parsed object whose status the caller must check.
		if (resp.statusCode() >= 300 && resp.statusCode() != 404) {
			throw new Exception("Kyocera KFS " + method + " " + path + " failed: " + resp.statusCode() + " " + resp.body());
		}
		return mapper.readValue(resp.body(), type);
	}

	/**
	 * Uses form encoding, so a space in an id becomes a plus sign.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Sends the five settings, with the passwords as held in memory after KFSConfig.load decoded
	 * them. Fails unless the body reports 200 and holds a token.
	 */
	public LoginResponse doApiLogin() throws Exception {
		Map<String, String> body = new HashMap<String, String>();
		body.put("apiId", kfsConfig.getKfsApiId());
		body.put("apiPassword", kfsConfig.getKfsApiPasswd());
		body.put("userId", kfsConfig.getKfsUserId());
		body.put("password", kfsConfig.getKfsPasswd());
		body.put("from", kfsConfig.getKfsFrom());
		LoginResponse login = call("POST", "/login", null, body, LoginResponse.class);
		if (login.status.code != 200 || login.accessToken == null) {
			throw new Exception("Kyocera KFS login failed: " + login.status.code + " " + login.status.message);
		}
		return login;
	}

	/** Null when KFS has not answered the list yet (status other than 200). */
	public GroupResponse getGroupList(LoginResponse login) throws Exception {
		GroupResponse groups = call("GET", "/groups", login.accessToken, null, GroupResponse.class);
		return groups.status.code == 200 ? groups : null;
	}

	/** Devices of a group; depth 1 is the group itself, 2 adds its subgroups. */
	public DeviceResponse getDeviceList(LoginResponse login, String groupId, int depth) throws Exception {
		DeviceResponse devices = call("GET", "/groups/" + enc(groupId) + "/devices?depth=" + depth, login.accessToken, null, DeviceResponse.class);
		if (devices.status.code != 200) throw new Exception("Kyocera KFS device list of group " + groupId + " failed: " + devices.status.message);
		return devices;
	}

	/**
	 * Returns the answer without checking its status code.
	 */
	public DeviceResponse getDevice(LoginResponse login, String kfsDeviceId) throws Exception {
		return call("GET", "/devices/" + enc(kfsDeviceId), login.accessToken, null, DeviceResponse.class);
	}

	/** Link to the KFS page of a matched local device. */
	public String getDeepLinkUrl(String agentId, String deviceId) throws Exception {
		// An unmatched device fails before any request is sent, while a matched one costs a fresh
		// login plus the link request. A missing status yields code 0 and an error, and a missing
		// url yields an empty string.
		String kfsId = kfsConfig.getKFSDeviceId(agentId, deviceId);
		if (kfsId == null) throw new Exception("Device " + deviceId + " is not matched with a Kyocera KFS device");
		JsonNode res = call("GET", "/devices/" + enc(kfsId) + "/deeplink", doApiLogin().accessToken, null, JsonNode.class);
		if (res.path("status").path("code").asInt() != 200) throw new Exception("Kyocera KFS deep link failed: " + res.path("status").path("message").asText());
		return res.path("url").asText();
	}
}
