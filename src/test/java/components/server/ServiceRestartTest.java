package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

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

/** Jobs 1 and 15: a restart of the service or an update stops a server of its own process, which then hands over to the updater. */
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

	/** Starts the main class in dir as the server's folder on port and waits until it answers. */
	static Process start(Path dir, int port, String... main) throws Exception {
		for (String gui : new String[] { "desktop", "login", "agent" }) {
			Files.createDirectories(dir.resolve("gui").resolve(gui));
		}
		NetworkConfig net = new NetworkConfig();
		net.setServerPort(port);
		net.setSecureServerPort(TestServer.freePort());
		net.setSecureRedirectEnabled(false);
		net.save(dir.resolve("config").toString(), true, false);
		Process server = new ProcessBuilder(Stream.concat(Stream.of(Stub.java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", Stub.classPath()),
				Stream.of(main)).toArray(String[]::new)).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		for (int i = 0; i < 600 && !answers(port); i++) {
			assertTrue(server.isAlive(), Files.readString(dir.resolve("out.log")));
			Thread.sleep(100);
		}
		return server;
	}

	/** Waits for the server to end and for the updater it hands over to; the updater.args written below dir. */
	static Path handedOver(Process server, Path dir) throws Exception {
		assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server still running");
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
	void restartServiceStopsAndHandsOverToUpdater() throws Exception {
		Path dir = Files.createTempDirectory("server-restart");
		updaterJar(dir.resolve("updater.jar"));
		int port = TestServer.freePort();
		Process server = start(dir, port, ServerMain.class.getName());
		try {
			HttpClient admin = TestServer.client(port, "admin", "simple");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartService", null, null).statusCode());
			Path args = handedOver(server, dir);
			assertEquals(dir.resolve("updater.args"), args);
			assertEquals("restartservice " + Files.readString(args).split(" ", 2)[1], Files.readString(args));
			assertTrue(Files.readString(args).contains(dir.toRealPath().toString()), Files.readString(args));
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
		int stubPort = TestServer.freePort(), port = TestServer.freePort();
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
