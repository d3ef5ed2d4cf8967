/*
 * Starts one server per test JVM on first use. start() points the system config at a new temp
 * folder, loads the config, picks two free ports, saves the network config and calls
 * ServerMain.start; client(user, password) calls start() first. Every client carries its own
 * CookieManager and so holds one session. Logging in posts the HMAC-MD5 digest against a nonce
 * from /login/digest and requires a 302 that does not lead to /login/.
 */
package components.server;

import components.base.cipher.Utils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The server as ServerMain starts it, once per test run, in a temporary data folder on free ports
 * of this machine, with an HTTP client that keeps its session cookie.
 */
public final class TestServer {
	/**
	 * Set only after ServerMain.start returns, so it serves as the started flag; a failed start
	 * leaves it null and a later call tries again.
	 */
	public static Path dataDir;
	public static int port;
	public static int securePort;

	private TestServer() {
	}

	/**
	 * synchronized, so concurrent callers cannot start two servers.
	 */
	public static synchronized void start() throws Exception {
		if (dataDir != null) {
			return;
		}
		Path dir = Files.createTempDirectory("server-test");
		ConfigManager.getSystemConfig().setBaseDataPath(dir.toString());
		ConfigManager.loadConfig();
		NetworkConfig net = ConfigManager.getNetworkConfig();
		port = freePort();
		securePort = freePort();
		net.setServerPort(port);
		net.setSecureServerPort(securePort);
		net.setSecureRedirectEnabled(false);
		// Saved before ServerMain.start, so the server starts with the new ports and with the
		// redirect turned off.
		net.save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
		ServerMain.start();
		dataDir = dir;
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so the
		// caller can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A client with a session of its own; logged in when user is not null. */
	public static HttpClient client(String user, String password) throws Exception {
		start();
		return client(port, user, password);
	}

	/** As client(user, password), for a server on another port. */
	public static HttpClient client(int port, String user, String password) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		if (user != null) {
			// The nonce is fetched with the same client, so it is tied to this client's session
			// cookie.
			String digest = send(port, client, "GET", "/login/digest", null, null).body();
			String form = "j_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&j_password="
					+ Utils.hmacDigest(password, digest, "HmacMD5");
			HttpResponse<String> resp = send(port, client, "POST", "/j_security_check", form, "application/x-www-form-urlencoded");
			String location = resp.headers().firstValue("Location").orElse("");
			// Success means a 302 whose Location does not contain /login/; any other answer throws
			// IllegalStateException.
			if (resp.statusCode() != 302 || location.contains("/login/")) {
				throw new IllegalStateException("login failed: " + resp.statusCode() + " " + location);
			}
		}
		return client;
	}

	/** A client logged in as the admin that a first start creates. */
	public static HttpClient admin() throws Exception {
		return client("admin", "simple");
	}

	public static HttpResponse<String> send(HttpClient client, String method, String path, String body, String contentType) throws Exception {
		return send(port, client, method, path, body, contentType);
	}

	public static HttpResponse<String> send(int port, HttpClient client, String method, String path, String body, String contentType) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		// noBody is used for a null body, so GET and DELETE requests carry no content.
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String get(HttpClient client, String path) throws Exception {
		return send(client, "GET", path, null, null).body();
	}

	public static String post(HttpClient client, String path, String json) throws Exception {
		return send(client, "POST", path, json, "application/json").body();
	}
}
