/*
 * Helpers for tests that talk to the server as the GUI does: a multipart/form-data POST built by
 * hand with the file in field fileUpload, a GET of a server-written file by name, a zip builder,
 * and JSON parsing of answers. Every request goes to localhost on TestServer.port through the
 * caller's HttpClient, so that client's session carries the login.
 */
package components.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** File uploads as the GUI sends them (form field fileUpload), zips and JSON answers for the tests. */
final class Multipart {
	static final ObjectMapper JSON = new ObjectMapper();

	private Multipart() {
	}

	static JsonNode upload(HttpClient client, String path, String fileName, byte[] data) throws Exception {
		// Fixed boundary; the part ends wherever this text appears, so it must not occur in the
		// data.
		String b = "t3boundary";
		byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// Head, file bytes and tail are copied back to back into one body array.
		byte[] body = new byte[head.length + data.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		System.arraycopy(tail, 0, body, head.length + data.length, tail.length);
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + path))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		// The answer is parsed as JSON whatever its status code.
		return JSON.readTree(client.send(req, HttpResponse.BodyHandlers.ofString()).body());
	}

	static JsonNode get(HttpClient client, String path) throws Exception {
		return JSON.readTree(TestServer.get(client, path));
	}

	/** A file the server wrote for this session (export), fetched as the GUI does. */
	static byte[] download(HttpClient client, String fileName) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/json/server/getFile?fileName=" + enc(fileName))).build();
		return client.send(req, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** A zip of name, content pairs. */
	static byte[] zipBytes(String... entries) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			// Arguments come in pairs, name then content; an odd count fails on the missing
			// content.
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}

	static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
