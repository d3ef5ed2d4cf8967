package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 15: servers of their own processes, started again in their data folders after a stop by
 * signal or a restart of the service, and handing over to the updater after a restart or an update.
 */
class ServiceRestartTest {

	/** The updater.jar of this test: writes the arguments it was started with to updater.args. */
	public static class Updater {
		public static void main(String[] args) throws Exception {
			Files.writeString(Path.of("updater.args"), String.join(" ", args));
		}
	}

	/** ServerMain with the JRE update URL given (it is no setting of the config files). */
	public static class WithJreUpdateUrl {
		public static void main(String[] args) throws Exception {
			ConfigManager.getUpdateConfig().setJREUpdateUrl(args[0]);
			ServerMain.main(new String[0]);
		}
	}

	static void updaterJar(Path file) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
		String cls = Updater.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file), mf)) {
			jar.putNextEntry(new JarEntry(cls));
			jar.write(Updater.class.getClassLoader().getResourceAsStream(cls).readAllBytes());
		}
	}

	/** A new data folder with the GUI folders and a network config on free ports; returns the HTTP port. */
	static int dataFolder(Path dir) throws Exception {
		for (String gui : new String[] { "desktop", "login", "agent" }) {
			Files.createDirectories(dir.resolve("gui").resolve(gui));
		}
		NetworkConfig net = new NetworkConfig();
		int port = TestServer.freePort();
		net.setServerPort(port);
		net.setSecureServerPort(TestServer.freePort());
		net.setSecureRedirectEnabled(false);
		net.save(dir.resolve("config").toString(), true, false);
		return port;
	}

	/** Starts the main class (ServerMain when none is given) in its data folder and waits until it answers on port. */
	static Process start(Path dir, int port, String... main) throws Exception {
		Process server = new ProcessBuilder(Stream.concat(Stream.of(Stub.java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", Stub.classPath()),
				main.length == 0 ? Stream.of(ServerMain.class.getName()) : Stream.of(main)).toArray(String[]::new)).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.log").toFile())).start();
		for (int i = 0; i < 600 && !answers(port); i++) {
			assertTrue(server.isAlive(), Files.readString(dir.resolve("out.log")));
			Thread.sleep(100);
		}
		return server;
	}

	static void ended(Process server) throws Exception {
		assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server still running");
	}

	/** Waits for the server to end and for the updater it hands over to; the updater.args written below dir. */
	static Path handedOver(Process server, Path dir) throws Exception {
		ended(server);
		for (int i = 0; i < 300; i++) {
			try (Stream<Path> files = Files.walk(dir)) {
				Path args = files.filter(f -> f.endsWith("updater.args")).findFirst().orElse(null);
				if (args != null) {
					return args;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no updater started: " + Files.readString(dir.resolve("out.log")));
	}

	@Test
	void guiRestartKeepsTheStoreAndServiceRestartHandsOverToUpdater() throws Exception {
		Path dir = Files.createTempDirectory("server-restart");
		int port = dataFolder(dir);
		updaterJar(dir.resolve("updater.jar"));
		Process server = start(dir, port);
		try {
			HttpClient admin = TestServer.client(port, "admin", "simple");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartGUI", null, null).statusCode());
			int status = 0;
			for (int i = 0; i < 300 && status != 401; i++, Thread.sleep(100)) {
				try {
					status = TestServer.send(port, admin, "GET", "/json/backend/login", null, null).statusCode();
				} catch (IOException e) {
				}
			}
			// the web part is back, without the old sessions, and with the SOAP endpoints
			assertEquals(401, status);
			admin = TestServer.client(port, "admin", "simple");
			assertTrue(TestServer.send(port, admin, "GET", "/soap/internal?wsdl", null, null).headers().firstValue("WWW-Authenticate").orElse("")
					.contains("soapInterface"));
			// the store stays open: a login is still saved, and kept over the restart below
			StartAndLoginTest.addLogin(port, admin, "{\"userLogin\":\"t1keep\",\"userPassword\":\"t1-keep\",\"monitorDevices\":true}");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartService", null, null).statusCode());
			Path args = handedOver(server, dir);
			assertEquals(dir.resolve("updater.args"), args);
			assertEquals("restartservice " + Files.readString(args).split(" ", 2)[1], Files.readString(args));
			assertTrue(Files.readString(args).contains(dir.toRealPath().toString()), Files.readString(args));
			// started again in the same folder, the stored (encrypted) passwords still log in
			server = start(dir, port);
			TestServer.client(port, "admin", "simple");
			TestServer.client(port, "t1keep", "t1-keep");
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	void stopBySignalKeepsTheLastSave() throws Exception {
		Path dir = Files.createTempDirectory("server-signal");
		int port = dataFolder(dir);
		Process server = start(dir, port);
		try {
			HttpClient admin = TestServer.client(port, "admin", "simple");
			ObjectNode client = (ObjectNode) StartAndLoginTest.M.readTree(TestServer.send(port, admin, "GET", "/json/server/contacts/client", null, null).body())
					.get("data").get(0);
			client.put("company", "t1 Signal Print");
			assertTrue(TestServer.send(port, admin, "PUT", "/json/server/contacts/client", "{\"data\":[" + client + "]}", "application/json").body()
					.contains("\"success\":true"));
			server.destroy(); // SIGTERM, as a service manager stops it
			ended(server);
			server = start(dir, port);
			admin = TestServer.client(port, "admin", "simple");
			assertTrue(TestServer.send(port, admin, "GET", "/json/server/contacts/client", null, null).body().contains("\"company\":\"t1 Signal Print\""));
		} finally {
			server.destroyForcibly();
		}
	}

	/** A JRE update fetched as the GUI and the update task fetch it (UpdateUtil.getJREUpdate) goes to the package's jreupdater.jar. */
	@Test
	void jreUpdateHandsOverToJreUpdater() throws Exception {
		Path dir = Files.createTempDirectory("server-jre"), pkg = Files.createTempDirectory("jre-package"), packages = Files.createTempDirectory("jre-packages");
		Files.writeString(pkg.resolve("version.nfo"), "product.type=98\nproduct.version=99.0.1\nproduct.osname=linux\nproduct.osarch=" + RuntimeUtils.getInstance().osArch);
		updaterJar(pkg.resolve("jreupdater.jar"));
		ZipUtils.zipDir(packages.resolve("jre-99.zip").toString(), pkg.toString());
		int stubPort = TestServer.freePort(), port = dataFolder(dir);
		Process stub = Stub.start("UpdateServer", stubPort, packages.toString());
		Process server = start(dir, port, WithJreUpdateUrl.class.getName(), "http://localhost:" + stubPort + "/update/jre");
		try {
			String req = URLEncoder.encode("{\"productType\":98,\"updateFileName\":\"jre-99.zip\"}", StandardCharsets.UTF_8);
			String res = TestServer.send(port, TestServer.client(port, "admin", "simple"), "GET", "/json/server/system/useServerUpdate?updateRequest=" + req, null, null).body();
			assertTrue(res.contains("\"success\":true"), res);
			Path args = handedOver(server, dir);
			// runJREUpdate: the package folder first, the product last
			assertTrue(Files.readString(args).startsWith(args.getParent() + " ") && Files.readString(args).endsWith(" server"), Files.readString(args));
		} finally {
			server.destroyForcibly();
			stub.destroy();
		}
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
