/*
 * Logs in to the ERS service with the configured client id and secret, keeps the bearer token
 * until shortly before it expires, and uses it to ask for the status page URL of a customer's
 * device by serial number. One shared instance is created by getInstance(ERSConfig), which must
 * run before the no-argument getInstance can be used. Handing it a different config object drops
 * the cached token. Stored device links are read from the config with no network call.
 */
package extensions.epson.ers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * Client of the Epson ERS cloud (JSON over HTTP at ERSConfig.ersUrl): client-credential token and
 * the status page URL of a customer's device by serial number.
 */
public class ERSHandler {
	private static ERSHandler instance = null;

	private ERSConfig ersConfig;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	private final ObjectMapper mapper = new ObjectMapper();
	private String token = null;
	private long tokenExpires = 0;

	private ERSHandler(ERSConfig config) {
		this.ersConfig = config;
	}

	public static synchronized ERSHandler getInstance(ERSConfig config) {
		if (instance == null) {
			instance = new ERSHandler(config);
		} else if (instance.ersConfig != config) {
			instance.ersConfig = config;
			instance.token = null;
		}
		return instance;
	}

	public static synchronized ERSHandler getInstance() {
		if (instance == null) throw new IllegalStateException("Epson ERS handler not initialized");
		return instance;
	}

	/**
	 * The client sets a 20 s connect limit, and this adds a 60 s limit for the whole request.
	 */
	private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
		return client.send(req.timeout(Duration.ofSeconds(60)).header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A token of the client credentials, fetched again shortly before it expires. */
	private synchronized String getToken() throws Exception {
		// A token is fetched when none is cached, when getInstance cleared it, or when a 401
		// cleared it.
		if (token == null || System.currentTimeMillis() > tokenExpires) {
			Map<String, String> body = new HashMap<String, String>();
			body.put("clientId", ersConfig.getErsId());
			body.put("clientSecret", ersConfig.getErsSecret());
			HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(ersConfig.getErsUrl() + "/oauth/token"))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))));
			if (resp.statusCode() != 200) throw new Exception("Epson ERS login failed: " + resp.statusCode() + " " + resp.body());
			JsonNode res = mapper.readTree(resp.body());
			token = res.path("access_token").asText();
			// The expiry is set 60 s before the lifetime the server reports, defaulting to 3600 s.
			// For example, expires_in 3600 keeps the token for 3540 s. A lifetime under 60 s puts
			// the expiry in the past, so the next call logs in again.
			tokenExpires = System.currentTimeMillis() + (res.path("expires_in").asLong(3600) - 60) * 1000;
		}
		return token;
	}

	/** Status page URL of the customer's device; ERSDeviceNotFound when ERS does not have it. */
	public String GetDeviceStatusPageURL(String customerId, String serialNo) throws Exception {
		// Each value is URL-encoded so a reserved character cannot split or end its path segment.
		String path = "/customers/" + URLEncoder.encode(customerId, StandardCharsets.UTF_8) + "/devices/"
				+ URLEncoder.encode(serialNo, StandardCharsets.UTF_8) + "/statuspage";
		HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(ersConfig.getErsUrl() + path))
				.header("Authorization", "Bearer " + getToken()).GET());
		// Clearing the token makes the next call log in again. This call still fails with the
		// generic exception below.
		if (resp.statusCode() == 401) token = null;
		// Both codes become ERSDeviceNotFound, so callers can tell an unknown or inaccessible
		// device apart from other failures.
		if (resp.statusCode() == 403 || resp.statusCode() == 404) throw new ERSDeviceNotFound("ERS device not found: " + serialNo);
		if (resp.statusCode() != 200) throw new Exception("Epson ERS status page failed: " + resp.statusCode() + " " + resp.body());
		// An answer without a url field gives "".
		return mapper.readTree(resp.body()).path("url").asText("");
	}

	/** The status page link stored when the device was matched. */
	public String GetDeviceLinkURL(String agentId, String deviceId) throws Exception {
		// Null when the agent has no links or the device was never matched.
		String link = ersConfig.getERSDeviceLink(agentId, deviceId);
		if (link == null) throw new Exception("Device " + deviceId + " is not matched with an Epson ERS device");
		return link;
	}
}
