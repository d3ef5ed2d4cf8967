package components.core.device.definition;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Copies device definition files into the definitions folder. */
public class DeviceDefinitionUpdater {

	/**
	 * Copies the files filter accepts from src to dst (into sub folders when recursive); with
	 * onlyNewer an existing target is only replaced by a newer file. Returns the copied targets.
	 */
	public static List<String> copyNew(String src, String dst, boolean recursive, boolean onlyNewer, FilenameFilter filter)
			throws IOException {
		List<String> copied = new ArrayList<String>();
		File[] files = new File(src).listFiles(filter);
		if (files == null)
			return copied;
		new File(dst).mkdirs();
		for (File f : files) {
			File target = new File(dst, f.getName());
			if (f.isDirectory()) {
				if (recursive)
					copied.addAll(copyNew(f.getPath(), target.getPath(), true, onlyNewer, filter));
			} else if (!onlyNewer || !target.exists() || f.lastModified() > target.lastModified()) {
				Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				copied.add(target.getPath());
			}
		}
		return copied;
	}
}
