package components.common.mail.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers shared by the mail store and the SMTP mailer.
 */
public class MailUtils {

	/** True when the address is the given mail address (case ignored, display names ignored). */
	public static boolean addressEquals(Address address, String mailAddress) {
		if (address == null || StringUtils.isNullOrEmpty(mailAddress)) {
			return false;
		}
		try {
			String a = address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
			return new InternetAddress(mailAddress).getAddress().equalsIgnoreCase(a);
		} catch (AddressException e) {
			return false;
		}
	}

	/**
	 * SSL options of a javax.mail protocol: the allowed protocols ("TLSv1.2,TLSv1.3" becomes the
	 * space separated list javax.mail wants) and, with trustAll, any server certificate.
	 */
	public static void setSSLOptions(Properties props, String protocol, String allowedSSLProtocols, boolean trustAll) {
		if (!StringUtils.isNullOrEmpty(allowedSSLProtocols)) {
			props.put("mail." + protocol + ".ssl.protocols", allowedSSLProtocols.replaceAll("[,;\\s]+", " ").trim());
		}
		if (trustAll) {
			props.put("mail." + protocol + ".ssl.trust", "*");
			props.put("mail." + protocol + ".ssl.checkserveridentity", "false");
		}
	}

	/**
	 * Fetches an OAuth2 access token with the client credentials grant. "{tenant}" in the token URL
	 * is replaced by the tenant id; the proxy (when one is set) is used.
	 */
	public static String getOAuth2Token(String tokenUrl, String tenantId, String clientId, String clientSecret, String scope,
			ProxyConfig proxyConfig) throws IOException {
		if (StringUtils.isNullOrEmpty(tokenUrl)) {
			throw new IOException("OAuth2 token URL not configured");
		}
		URL url = new URL(tokenUrl.replace("{tenant}", tenantId == null ? "" : URLEncoder.encode(tenantId, "UTF-8")));
		Proxy proxy = Proxy.NO_PROXY;
		if (proxyConfig != null && !StringUtils.isNullOrEmpty(proxyConfig.getProxyServer()) && !proxyConfig.isProxyUseDefault()) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getProxyServer(), proxyConfig.getProxyPort()));
		}
		HttpURLConnection con = (HttpURLConnection) (proxyConfig != null && proxyConfig.isProxyUseDefault() ? url.openConnection() : url.openConnection(proxy));
		String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
				+ URLEncoder.encode(clientSecret, "UTF-8");
		if (!StringUtils.isNullOrEmpty(scope)) {
			form += "&scope=" + URLEncoder.encode(scope, "UTF-8");
		}
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		JsonNode json;
		try {
			json = in == null ? null : new ObjectMapper().readTree(in);
		} finally {
			if (in != null) {
				in.close();
			}
			con.disconnect();
		}
		if (status >= 400 || json == null || !json.hasNonNull("access_token")) {
			String err = json != null && json.hasNonNull("error_description") ? json.get("error_description").asText()
					: (json != null && json.hasNonNull("error") ? json.get("error").asText() : "");
			throw new IOException("OAuth2 token request failed (HTTP " + status + ") " + err);
		}
		return json.get("access_token").asText();
	}
}
