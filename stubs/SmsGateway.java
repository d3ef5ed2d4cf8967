// Stand-in for the SMS gateway the server sends two-pass login codes through (components.common.sms.EsendexSMS).
// Run: java stubs/SmsGateway.java <port> [user:password] [logFile]
// POST /v1.0/messagedispatcher takes an XML <messages> batch (basic auth, checked when user:password is given),
// keeps every message (to, from, body) in memory and appends it to logFile (default sms-received.log).
// GET /messages lists what was received, one message per line: to<TAB>from<TAB>body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGateway {
	static final List<String> received = new ArrayList<>();
	static String credentials;
	static Path log;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		credentials = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
		log = Path.of(args.length > 2 ? args[2] : "sms-received.log");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/v1.0/messagedispatcher", SmsGateway::dispatch);
		server.createContext("/messages", SmsGateway::list);
		server.start();
		System.out.println("SMS gateway stand-in listening on port " + port);
	}

	static void dispatch(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			reply(ex, 405, "");
			return;
		}
		if (credentials != null) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				reply(ex, 401, "<error>Unauthorized</error>");
				return;
			}
		}
		String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String from = text(xml, "from");
		Matcher m = Pattern.compile("<message>(.*?)</message>", Pattern.DOTALL).matcher(xml);
		StringBuilder headers = new StringBuilder();
		int count = 0;
		while (m.find()) {
			String to = text(m.group(1), "to");
			String body = text(m.group(1), "body");
			if (to.isEmpty()) {
				reply(ex, 400, "<error>Missing recipient</error>");
				return;
			}
			String line = to + "\t" + from + "\t" + body.replace("\n", "\\n");
			// Each message is only kept in memory and appended to the log file; no text is sent to
			// any phone, unlike the real gateway, which delivers the message to its recipient.
			synchronized (received) {
				received.add(line);
				Files.writeString(log, line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			String id = UUID.randomUUID().toString();
			headers.append("<messageheader uri=\"/v1.0/messageheaders/").append(id).append("\" id=\"").append(id).append("\"/>");
			count++;
		}
		if (count == 0) {
			reply(ex, 400, "<error>No messages</error>");
			return;
		}
		reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><messageheaders batchid=\"" + UUID.randomUUID() + "\">" + headers + "</messageheaders>");
	}

	static void list(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (received) {
			for (String r : received) {
				sb.append(r).append('\n');
			}
		}
		reply(ex, 200, sb.toString());
	}

	static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "application/xml" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
		ex.close();
	}
}
