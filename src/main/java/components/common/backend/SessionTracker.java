/*
 * Keeps a temp folder per web session: on creation it builds a folder under tempDir from the
 * session id and records its absolute path in the session attribute, and on destruction it reads
 * that attribute back and deletes the folder tree.
 */
package components.common.backend;

import components.base.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Gives every web session its own temp folder (session attribute "sessionTemp") and removes it
 * with the session.
 */
public class SessionTracker implements HttpSessionListener {
	public static final String SESSION_TEMP = "sessionTemp";
	private final String tempDir;

	public SessionTracker(String tempDir) {
		this.tempDir = tempDir;
	}

	@Override
	public void sessionCreated(HttpSessionEvent sevent) {
		// Characters other than letters, digits, underscore and hyphen become underscores, so id
		// "a.b/c" gives folder "session_a_b_c".
		File dir = new File(tempDir, "session_" + sevent.getSession().getId().replaceAll("[^A-Za-z0-9_-]", "_"));
		if (!dir.mkdirs() && !dir.isDirectory()) {
			LogManager.logger.getLog().warning("Unable to create session folder " + dir);
		}
		sevent.getSession().setAttribute(SESSION_TEMP, dir.getAbsolutePath());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent sevent) {
		Object dir = sevent.getSession().getAttribute(SESSION_TEMP);
		if (dir == null) {
			return;
		}
		Path path = new File(dir.toString()).toPath();
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts children before their parents, so each folder is empty when
			// deleted; failed deletes are ignored.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			LogManager.logger.getLog().warning("Unable to remove session folder " + path + ": " + e.getMessage());
		}
	}
}
