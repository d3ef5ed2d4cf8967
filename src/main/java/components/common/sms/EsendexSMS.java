/*
 * Posts one text message as an XML document to the messagedispatcher path under the configured
 * base URL, using basic authentication from system properties. The return value tells whether the
 * gateway answered with a 2xx status. A missing base URL throws IOException, while an empty
 * recipient returns false without sending a request.
 */
package components.common.sms;

import components.base.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends text messages through the SMS gateway's message dispatcher (XML over HTTP, basic auth).
 * Settings (system properties): sms.gateway.url (base URL), sms.gateway.account,
 * sms.gateway.user, sms.gateway.password.
 */
public class EsendexSMS {
	public static final String URL_PROPERTY = "sms.gateway.url";
	public static final String ACCOUNT_PROPERTY = "sms.gateway.account";
	public static final String USER_PROPERTY = "sms.gateway.user";
	public static final String PASSWORD_PROPERTY = "sms.gateway.password";

	/** Sends the text from sender to the phone number; true when the gateway accepted it. */
	public static boolean sendEsendexSMS(String sender, String recipient, String text) throws IOException {
		String base = System.getProperty(URL_PROPERTY);
		if (StringUtils.isNullOrEmpty(base)) {
			throw new IOException("SMS gateway URL not configured (" + URL_PROPERTY + ")");
		}
		if (StringUtils.isNullOrEmpty(recipient)) {
			return false;
		}
		// The recipient loses whitespace, slashes, parentheses and hyphens, so "(01) 234-56/7"
		// becomes "01234567". Each value passes through xml so markup characters cannot break the
		// document.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><messages><accountreference>" + xml(System.getProperty(ACCOUNT_PROPERTY, ""))
				+ "</accountreference><from>" + xml(sender) + "</from><message><to>" + xml(recipient.replaceAll("[\\s/()-]", ""))
				+ "</to><body>" + xml(text) + "</body></message></messages>";
		// Trailing slashes are cut so the path is joined with exactly one separator.
		HttpURLConnection con = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/v1.0/messagedispatcher").openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		// Missing user or password properties become empty strings, giving ":" as the credentials
		// at worst.
		String auth = System.getProperty(USER_PROPERTY, "") + ":" + System.getProperty(PASSWORD_PROPERTY, "");
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = con.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		// From status 400 up, getInputStream would throw, so the error stream is read instead, and
		// it may be null. The body is read fully before disconnect.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null) {
				in.readAllBytes();
			}
		} finally {
			con.disconnect();
		}
		return status >= 200 && status < 300;
	}

	private static String xml(String s) {
		// Escapes &, < and >, the characters element text needs escaped; null becomes empty.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
