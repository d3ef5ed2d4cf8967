package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import components.server.configuration.NetworkConfig;

import java.io.IOException;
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

/** Job 1: servers of their own processes, started again in their data folders after a restart of the service or a stop by signal. */
class ServiceRestartTest {

	/** The updater.jar of this test: writes the arguments it was started with to updater.args. */
	public static class Updater {
		public static void main(String[] args) throws Exception {
			Files.writeString(Path.of("updater.args"), String.join(" ", args));
		}
	}

	/** The server as the README starts it (java … ServerMain in its data folder), once it answers on port. */
	static Process start(Path dir, int port) throws Exception {
		Process server = new ProcessBuilder(Stub.java(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", Stub.classPath(), ServerMain.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.log").toFile())).start();
		for (int i = 0; i < 600 && !answers(port); i++) {
			assertTrue(server.isAlive(), Files.readString(dir.resolve("out.log")));
			Thread.sleep(100);
		}
		return server;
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

	static void await(Process server) throws Exception {
		assertTrue(server.waitFor(60, TimeUnit.SECONDS), "server still running");
	}

	@Test
	void guiRestartKeepsTheStoreAndServiceRestartHandsOverToUpdater() throws Exception {
		Path dir = Files.createTempDirectory("server-restart");
		int port = dataFolder(dir);
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
		String cls = Updater.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("updater.jar")), mf)) {
			jar.putNextEntry(new JarEntry(cls));
			jar.write(Updater.class.getClassLoader().getResourceAsStream(cls).readAllBytes());
		}
		Process server = start(dir, port);
		try {
			HttpClient admin = TestServer.client(port, "admin", "simple");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartGUI", null, null).statusCode());
			for (int i = 0; i < 300; i++, Thread.sleep(100)) {
				try {
					if (TestServer.send(port, admin, "GET", "/json/backend/login", null, null).statusCode() == 401) {
						break; // the web part is back, without the old sessions
					}
				} catch (IOException e) {
				}
			}
			admin = TestServer.client(port, "admin", "simple");
			// the store stays open: a login is still saved, and kept over the restart below
			StartAndLoginTest.addLogin(port, admin, "{\"userLogin\":\"t1keep\",\"userPassword\":\"t1-keep\",\"monitorDevices\":true}");
			assertEquals(200, TestServer.send(port, admin, "GET", "/json/server/restartService", null, null).statusCode());
			await(server);
			Path args = dir.resolve("updater.args");
			for (int i = 0; i < 300 && !Files.exists(args); i++) {
				Thread.sleep(100);
			}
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
			await(server);
			server = start(dir, port);
			admin = TestServer.client(port, "admin", "simple");
			assertTrue(TestServer.send(port, admin, "GET", "/json/server/contacts/client", null, null).body().contains("\"company\":\"t1 Signal Print\""));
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
