package components.base.utils;

import java.io.File;

public class PathUtils {

	/** Creates the folder with its parents; true when it exists afterwards. */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes a file or an empty folder; with recursive also a folder with its content.
	 * True when nothing is left at the path.
	 */
	public static boolean delete(String path, boolean recursive) {
		File f = new File(path);
		if (!f.exists())
			return true;
		return recursive ? FileUtils.delete(f) : f.delete();
	}

	/** The extension after the last dot of the name, "" when there is none. */
	public static String getFileExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** The path without the last extension of its name ("a/b.scd.001" -> "a/b.scd"). */
	public static String getFileWithoutExtension(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > sep + 1 ? path.substring(0, dot) : path;
	}

	/** The folder part of a file path ("" when there is none). */
	public static String getPath(String path) {
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}
}
