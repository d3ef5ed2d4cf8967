/*
 * Fetches the server's diagnostic downloads under /json/server and checks their contents: zipped
 * logs, MIB walks, server data, the auth log and agent data; agent logs and temp files that are
 * handed out once; and the database as a tar.gz. download returns raw bytes, zip also asserts that
 * the body is one complete archive and lists its entries, and json parses replies. Several tests
 * first seed files into the configured folders, then delete them or assert that the server removed
 * them.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.server.configuration.SystemConfig;
import components.server.manager.ConfigManager;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** Job 6: the diagnostic downloads of /json/server. */
class DiagnosticsTest {
	static final ObjectMapper M = new ObjectMapper();

	/**
	 * Prefixes /json/server, so callers pass only the route tail. BackupTest reuses this helper.
	 */
	static HttpResponse<byte[]> download(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/json/server" + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The entry names of a download that must be one whole zip (ending with its end record). */
	static List<String> zip(HttpClient c, String path) throws Exception {
		byte[] b = download(c, path).body();
		// The zip end record is 22 bytes when the archive has no trailing comment, and it starts
		// with this little-endian signature. A truncated or appended-to body fails here. A body
		// shorter than 22 bytes throws instead.
		assertEquals(0x06054b50, ByteBuffer.wrap(b, b.length - 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), path);
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(b))) {
			// getNextEntry returns null after the last entry.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return names;
	}

	static JsonNode json(HttpClient c, String path) throws Exception {
		return M.readTree(TestServer.get(c, "/json/server" + path));
	}

	@Test
	void logsWalksAndServerDataDownloadAsZips() throws Exception {
		HttpClient admin = TestServer.admin();
		SystemConfig sys = ConfigManager.getSystemConfig();
		// Seeds a walk file so that getWalks has content; it is removed right after.
		Files.writeString(Path.of(sys.getMibWalkPath(), "t2-walk.txt"), "walk");
		assertTrue(zip(admin, "/getLog?logfile=full").contains("server.log.0"));
		assertTrue(zip(admin, "/getWalks").contains("t2-walk.txt"));
		Files.delete(Path.of(sys.getMibWalkPath(), "t2-walk.txt"));
		List<String> server = zip(admin, "/getServerData");
		assertTrue(server.contains("config/ServerConfig.xml") && server.contains("db/fleetsrv.script"), server.toString());
		HttpResponse<byte[]> log = download(admin, "/getLog?logfile=server.log&logversion=0");
		// The header is matched exactly, with no space after the semicolon.
		assertEquals("attachment;filename=\"server.log.0\"", log.headers().firstValue("Content-Disposition").get());
		// Only a 50-character prefix of the file on disk is compared, so lines appended to the log
		// after the download do not matter.
		assertTrue(new String(log.body(), StandardCharsets.UTF_8).startsWith(Files.readString(Path.of(sys.getLogFilesPath(), "server.log.0")).substring(0, 50)));
	}

	@Test
	void loginAttemptsGoToTheAuthLogThatDownloads() throws Exception {
		// Logging in with bad credentials fails, which writes the failed-login line asserted
		// below.
		assertThrows(IllegalStateException.class, () -> TestServer.client("t2nobody", "wrong"));
		HttpClient admin = TestServer.admin();
		assertTrue(zip(admin, "/getAuthLog").contains("server.auth.log.0"));
		String log = Files.readString(Path.of(ConfigManager.getSystemConfig().getAuthLogFilesPath(), "server.auth.log.0"));
		assertTrue(log.contains("GUI login failed for user: t2nobody") && log.contains("GUI login of user: admin"), log);
	}

	@Test
	void agentDataAndAnUploadedAgentLogAreFetched() throws Exception {
		HttpClient admin = TestServer.admin();
		SystemConfig sys = ConfigManager.getSystemConfig();
		// An agent data folder holding one file must download as a zip with just that entry name.
		Files.createDirectories(Path.of(sys.getAgentDataPath(), "t2-diag"));
		Files.writeString(Path.of(sys.getAgentDataPath(), "t2-diag", "t2.txt"), "data");
		assertEquals(List.of("t2.txt"), zip(admin, "/getAgentData?agentId=t2-diag"));
		Files.delete(Path.of(sys.getAgentDataPath(), "t2-diag", "t2.txt"));
		Files.delete(Path.of(sys.getAgentDataPath(), "t2-diag"));
		// Agent logs are looked up as logs/agents/log_<agentId>.zip. checkAgentLog reports that
		// full path.
		Path log = Path.of(sys.getLogFilesPath(), "agents", "log_t2-diag.zip");
		Files.writeString(log, "t2log");
		assertEquals(log.toString(), json(admin, "/checkAgentLog?agentId=t2-diag").get("fileName").asText());
		// Fetching the log deletes it, so afterwards the check reports null and a second fetch
		// fails.
		assertEquals("t2log", new String(download(admin, "/getAgentLog?agentId=t2-diag").body(), StandardCharsets.UTF_8));
		assertFalse(Files.exists(log));
		assertTrue(json(admin, "/checkAgentLog?agentId=t2-diag").get("fileName").isNull());
		assertFalse(json(admin, "/getAgentLog?agentId=t2-diag").get("success").asBoolean());
		// Each agent route without agentId answers with the same message.
		for (String route : List.of("/checkAgentLog", "/getAgentData", "/getAgentLog"))
			assertEquals("Missing required Parameters: agentId", json(admin, route).get("message").asText(), route);
	}

	@Test
	void getFileHandsOutOnceAndTheStoreDownloads() throws Exception {
		HttpClient admin = TestServer.admin();
		// The file must sit in the configured temp path. getFile returns its text and deletes it.
		Path f = Files.createTempFile(Path.of(ConfigManager.getSystemConfig().getTempPath()), "t2-get", ".txt");
		Files.writeString(f, "t2 file");
		assertEquals("t2 file", TestServer.get(admin, "/json/server/getFile?fileName=" + f));
		assertFalse(Files.exists(f));
		assertFalse(json(admin, "/getFile").get("success").asBoolean());
		HttpResponse<byte[]> db = download(admin, "/getDb");
		assertTrue(db.headers().firstValue("Content-Disposition").get().matches("attachment;filename=\"serverDB_\\d{8}_\\d{6}\\.tgz\""));
		// ISO-8859-1 maps every byte to one char, so the binary tar can be searched as a string.
		String tar = new String(new GZIPInputStream(new ByteArrayInputStream(db.body())).readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(tar.contains("fleetsrv.script"));
		// The body must not be a JSON reply, which would carry a success field.
		assertFalse(new String(db.body(), StandardCharsets.ISO_8859_1).contains("\"success\""));
	}
}
