package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.server.configuration.NetworkConfig;

import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/** Job 1: a restart of the service stops a server of its own process, which then hands over to the updater. */
class ServiceRestartTest {

	/** The updater.jar of this test: writes the arguments it was started with to updater.args. */
	public static class Updater {
		public static void main(String[] args) throws Exception {
			Files.writeString(Path.of("updater.args"), String.join(" ", args));
		}
	}

	@Test
	void restartServiceStopsAndHandsOverToUpdater() throws Exception {
		Path dir = Files.createTempDirectory("server-restart");
		for (String gui : new String[] { "desktop", "login", "agent" }) {
			Files.createDirectories(dir.resolve("gui").resolve(gui));
		}
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
		String cls = Updater.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("updater.jar")), mf)) {
			jar.putNextEntry(new JarEntry(cls));
			jar.write(Updater.class.getClassLoader().getResourceAsStream(cls).readAllBytes());
		}
		NetworkConfig net = new NetworkConfig();
		int port = TestServer.freePort();
		net.setServerPort(port);
		net.setSecureServerPort(TestServer.freePort());
		net.setSecureRedirectEnabled(false);
		net.save(dir.resolve("config").toString(), true, false);
		Process server = new ProcessBuilder(Stub.java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", Stub.classPath(), ServerMain.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		try {
			for (int i = 0; i < 600 && !answers(port); i++) {
				assertTrue(server.isAlive(), Files.readString(dir.resolve("out.log")));
				Thread.sleep(100);
			}
			HttpClient admin = TestServer.client(port, "admin", "simple");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartService", null, null).statusCode());
			assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server still running");
			Path args = dir.resolve("updater.args");
			for (int i = 0; i < 300 && !Files.exists(args); i++) {
				Thread.sleep(100);
			}
			assertEquals("restartservice " + Files.readString(args).split(" ", 2)[1], Files.readString(args));
			assertTrue(Files.readString(args).contains(dir.toRealPath().toString()), Files.readString(args));
		} finally {
			server.destroyForcibly();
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
