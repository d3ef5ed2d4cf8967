package components.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joins a file sent in chunks. A chunk is named "<file>.<index>_<count>" with 3-digit numbers
 * starting at 001, e.g. "data.scd.001_003", "data.scd.002_003", "data.scd.003_003".
 */
public class FileSplitter {

	private static final Pattern CHUNK = Pattern.compile("(.+)\\.(\\d{3})_(\\d{3})");

	private static Matcher chunk(String chunkName) throws IOException {
		Matcher m = CHUNK.matcher(chunkName == null ? "" : chunkName);
		if (!m.matches())
			throw new IOException("Not a chunk name: " + chunkName);
		return m;
	}

	private static File chunkFile(Matcher m, int index) {
		return new File(String.format("%s.%03d_%s", m.group(1), index, m.group(3)));
	}

	/** True when all chunks of the file that chunkName belongs to are there. */
	public static boolean canJoinFile(String chunkName) {
		try {
			Matcher m = chunk(chunkName);
			int count = Integer.parseInt(m.group(3));
			for (int i = 1; i <= count; i++)
				if (!chunkFile(m, i).isFile())
					return false;
			return count > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the chunks in order into the original file; returns its path. */
	public static String joinChunks(String chunkName) throws IOException {
		Matcher m = chunk(chunkName);
		int count = Integer.parseInt(m.group(3));
		try (OutputStream out = new FileOutputStream(m.group(1))) {
			for (int i = 1; i <= count; i++)
				try (InputStream in = new FileInputStream(chunkFile(m, i))) {
					FileUtils.rewrite(in, out);
				}
		}
		return m.group(1);
	}

	public static void deleteAllChunks(String chunkName) throws IOException {
		Matcher m = chunk(chunkName);
		int count = Integer.parseInt(m.group(3));
		for (int i = 1; i <= count; i++)
			chunkFile(m, i).delete();
	}
}
