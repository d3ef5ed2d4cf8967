package components.base.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * File helpers: copying streams into files and back, copying and deleting files and folders.
 */
public class FileUtils {

	private static final int BUFFER = 64 * 1024;

	public static boolean exists(String path) {
		return path != null && !path.isEmpty() && new File(path).exists();
	}

	/** Deletes a file, or a folder with all it contains. */
	public static boolean delete(File file) {
		// links are removed, not followed
		File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}

	public static boolean delete(String path) {
		return delete(new File(path));
	}

	/** The name without its folder. */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/** The name without its folder and without its last extension. */
	public static String getFileNameWithoutExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A new random file name with the given extension. */
	public static String getUniqueName(String extension) {
		return UUID.randomUUID().toString() + "." + extension;
	}

	/**
	 * Copies a file, or a folder with its content, replacing existing files. keepTime keeps the
	 * modification times of the source.
	 */
	public static void copy(String source, String target, boolean keepTime) throws IOException {
		copyNew(source, target, null, keepTime, null);
	}

	/**
	 * Copies the files of a folder (recursively) that were modified after since (all when null)
	 * and that the filter accepts; folders are walked when the filter accepts them.
	 */
	public static void copyNew(String source, String target, Date since, boolean keepTime, FilenameFilter filter) throws IOException {
		File src = new File(source), dst = new File(target);
		if (src.isDirectory()) {
			dst.mkdirs();
			String[] names = filter == null ? src.list() : src.list(filter);
			if (names != null)
				for (String name : names)
					copyNew(new File(src, name).getPath(), new File(dst, name).getPath(), since, keepTime, filter);
		} else if (src.isFile() && (since == null || src.lastModified() > since.getTime())) {
			if (dst.getParentFile() != null)
				dst.getParentFile().mkdirs();
			if (keepTime)
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			else
				Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Copies the stream to the end; returns the number of bytes. Neither stream is closed. */
	public static long rewrite(InputStream in, OutputStream out) throws IOException {
		return rewrite(in, out, BUFFER);
	}

	public static long rewrite(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	/** Writes the stream into a file (created or replaced). */
	public static long rewrite(InputStream in, String file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			return rewrite(in, out);
		}
	}

	/** Writes the file into the stream. */
	public static long rewrite(String file, OutputStream out) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return rewrite(in, out);
		}
	}

	/** Reads the stream as UTF-8 text into the writer. */
	public static void rewrite(InputStream in, Writer out) throws IOException {
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		char[] buffer = new char[BUFFER];
		int n;
		while ((n = reader.read(buffer)) != -1)
			out.write(buffer, 0, n);
		out.flush();
	}

	/** Copies at most bytesPerSecond bytes per second (no limit when <= 0). */
	public static long rewriteLimited(InputStream in, OutputStream out, int bytesPerSecond) throws IOException {
		if (bytesPerSecond <= 0)
			return rewrite(in, out);
		byte[] buffer = new byte[Math.min(BUFFER, bytesPerSecond)];
		long total = 0, start = System.currentTimeMillis();
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				// wait until the bytes sent so far fit the rate
				long due = start + total * 1000 / bytesPerSecond - System.currentTimeMillis();
				if (due > 0)
					Thread.sleep(due);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Transfer interrupted", e);
		}
		out.flush();
		return total;
	}

	/**
	 * Writes a (network) stream into a file, unthrottled; when a read returns no bytes (a stream
	 * that has nothing yet but is not at its end) it pauses sleepMs instead of spinning.
	 */
	public static long rewriteSleep(InputStream in, String file, int sleepMs) throws IOException {
		return rewriteSleep(in, file, sleepMs, null, null, 0);
	}

	/** As above; logs the progress (finest) for the agent's job. */
	public static long rewriteSleep(InputStream in, String file, int sleepMs, Logger log, String agentId, long jobId) throws IOException {
		byte[] buffer = new byte[BUFFER];
		long total = 0, nextLog = 1024 * 1024;
		int n;
		try (OutputStream out = new FileOutputStream(file)) {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				if (log != null && total >= nextLog) {
					log.finest("Agent: " + agentId + " JobId:" + jobId + " received " + total / 1024 + "Kb");
					nextLog += 1024 * 1024;
				}
				if (n == 0 && sleepMs > 0)
					Thread.sleep(sleepMs);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Transfer interrupted", e);
		}
		return total;
	}
}
