package components.base.net;

import components.base.version.UpdateRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP(S) client for the update server and downloads. One request per call; the answer (status,
 * headers, body) stays readable until the next request.
 *
 * Wire form: GET or POST to the URL, header "ProductId" with the id of the installation/agent,
 * HTTP basic authentication when a login is given; sendUpdateRequest posts the UpdateRequest in
 * its base64 form (text/plain). Statuses other than 2xx are no exception here: getResponse()
 * tells them and getResponseStream() gives the body (error body included).
 */
public class HTTPSConnection {

	private int timeout = 30000;
	private int readTimeout = 0;
	private KeyStore trusted;
	private String proxyServer;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private boolean proxyUseDefault = true;
	private HttpURLConnection connection;

	public void setTimeout(int millis) {
		timeout = millis;
	}

	/** Read timeout in ms; 0 (default) uses the connect timeout. */
	public void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	/** Certificates to trust for HTTPS; null trusts the JDK's default authorities. */
	public void setTrusted(KeyStore trusted) {
		this.trusted = trusted;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/** True: the system's proxy settings; false: the proxy server given (none when empty). */
	public void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private HttpURLConnection open(String url, String productId, String login, String password) throws IOException {
		close();
		// a URL without scheme means https
		URL u = URI.create(url.contains("://") ? url : "https://" + url).toURL();
		Proxy proxy = Proxy.NO_PROXY;
		if (proxyUseDefault) {
			try {
				List<Proxy> l = ProxySelector.getDefault().select(u.toURI());
				if (!l.isEmpty())
					proxy = l.get(0);
			} catch (Exception e) {
				// direct
			}
		} else if (!empty(proxyServer))
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
		HttpURLConnection con = (HttpURLConnection) u.openConnection(proxy);
		con.setConnectTimeout(timeout);
		con.setReadTimeout(readTimeout > 0 ? readTimeout : timeout);
		con.setUseCaches(false);
		if (!proxyUseDefault && !empty(proxyServer) && !empty(proxyUser))
			con.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
		if (!empty(login))
			con.setRequestProperty("Authorization", basic(login, password));
		if (!empty(productId))
			con.setRequestProperty("ProductId", productId);
		if (con instanceof HttpsURLConnection && trusted != null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trusted);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, tmf.getTrustManagers(), null);
				((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot set up the trusted certificates", e);
			}
		}
		connection = con;
		return con;
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
	}

	/** GET of the URL (e.g. a download) for the given installation/agent id. */
	public void sendGet(String url, String productId, String login, String password) throws IOException {
		HttpURLConnection con = open(url, productId, login, password);
		con.setRequestMethod("GET");
		con.getResponseCode();
	}

	/** POST of the request (its base64 form) to the URL. */
	public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request) throws Exception {
		byte[] body = request.toBase64().getBytes(StandardCharsets.US_ASCII);
		HttpURLConnection con = open(url, productId, login, password);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain; charset=US-ASCII");
		con.setFixedLengthStreamingMode(body.length);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		con.getResponseCode();
	}

	/** The HTTP status of the last request. */
	public int getResponse() throws IOException {
		if (connection == null)
			throw new IOException("No request sent");
		return connection.getResponseCode();
	}

	/** The body of the last answer (also of an error answer; empty when there is none). */
	public InputStream getResponseStream() throws IOException {
		int status = getResponse();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return in != null ? in : InputStream.nullInputStream();
	}

	public String getHeaderField(String name) {
		return connection == null ? null : connection.getHeaderField(name);
	}

	private void close() {
		if (connection != null)
			connection.disconnect();
		connection = null;
	}
}
