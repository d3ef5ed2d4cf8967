package components.server;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A stand-in of stubs/ run as its own process on a local port until stopped. */
public final class Stub {
	private Stub() {
	}

	/** Starts stubs/&lt;name&gt;.java on this class path (for Jackson) with the port and args; waits until the port answers. */
	public static Process start(String name, int port, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(java(), "-cp", classPath(), "stubs/" + name + ".java", String.valueOf(port)));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return p;
			} catch (Exception e) {
				if (!p.isAlive()) {
					throw new IllegalStateException(name + " ended: " + p.exitValue());
				}
				Thread.sleep(100);
			}
		}
		p.destroy();
		throw new IllegalStateException(name + " did not start");
	}

	public static String java() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	/** The class path of this test run, for processes that need the server's classes. */
	public static String classPath() throws Exception {
		String cp = System.getProperty("java.class.path");
		if (Stub.class.getClassLoader() instanceof URLClassLoader l) { // a launcher's own loader, as under jt
			for (URL u : l.getURLs()) cp += File.pathSeparator + Paths.get(u.toURI());
		}
		return cp;
	}
}
