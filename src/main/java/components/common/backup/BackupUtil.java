package components.common.backup;

import components.base.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds zip archives in a local folder, copies them to the configured target and keeps only
 * the newest archives of each kind there.
 */
public class BackupUtil {
	private final BackupTargetConfig targetConfig;
	private final String archivePath;
	private final List<String> archives = new ArrayList<>();

	public BackupUtil(BackupTargetConfig targetConfig, String archivePath) {
		this.targetConfig = targetConfig;
		this.archivePath = archivePath;
	}

	public BackupTargetConfig getTargetConfig() {
		return targetConfig;
	}

	/** Local folder the archives are built in. */
	public String getArchivePath() {
		return archivePath;
	}

	/** Registers an archive (file name in the archive folder) for upload. */
	public void addArchive(String archive) {
		archives.add(archive);
	}

	/** Zips a folder into "&lt;prefix&gt;&lt;yyyyMMdd_HHmmss&gt;.zip". */
	public String buildArchive(String prefix, String sourcePath) throws IOException {
		File src = new File(sourcePath);
		return buildArchive(prefix, src.getParent() == null ? sourcePath : src.getParent(), src.getName(), new String[0]);
	}

	/**
	 * Zips basePath/subPath (entries start with subPath), leaving out files and folders named in
	 * excludes.
	 */
	public String buildArchive(String prefix, String basePath, String subPath, String[] excludes) throws IOException {
		String archive = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		File base = new File(basePath);
		List<String> ex = Arrays.asList(excludes == null ? new String[0] : excludes);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(archivePath, archive)))) {
			addToZip(zip, base, new File(base, subPath), subPath, ex);
		}
		addArchive(archive);
		return archive;
	}

	private void addToZip(ZipOutputStream zip, File base, File file, String entry, List<String> excludes) throws IOException {
		if (excludes.contains(file.getName()) || !file.exists()) {
			return;
		}
		entry = entry.replace('\\', '/');
		if (file.isDirectory()) {
			if (!entry.isEmpty()) {
				zip.putNextEntry(new ZipEntry(entry + "/"));
				zip.closeEntry();
			}
			File[] children = file.listFiles();
			if (children != null) {
				for (File c : children) {
					addToZip(zip, base, c, entry.isEmpty() ? c.getName() : entry + "/" + c.getName(), excludes);
				}
			}
		} else {
			ZipEntry e = new ZipEntry(entry);
			e.setTime(file.lastModified());
			zip.putNextEntry(e);
			try (InputStream in = new FileInputStream(file)) {
				in.transferTo(zip);
			}
			zip.closeEntry();
		}
	}

	/** Copies the registered archives into the target folder. */
	public void uploadArchives() throws IOException {
		File target = getTargetFolder();
		if (!target.isDirectory() && !target.mkdirs()) {
			throw new IOException("Backup target not accessible: " + target);
		}
		for (String a : archives) {
			Files.copy(new File(archivePath, a).toPath(), new File(target, a).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Deletes the local copies of the registered archives. */
	public void cleanArchiveSources() {
		for (String a : archives) {
			new File(archivePath, a).delete();
		}
		archives.clear();
	}

	/** In the target, keeps only the newest backupsToKeep archives of each prefix. */
	public void cleanArchives(List<String> prefixes) throws IOException {
		File target = getTargetFolder();
		File[] files = target.listFiles();
		if (files == null) {
			return;
		}
		int keep = Math.max(1, targetConfig.getBackupsToKeep());
		for (String prefix : prefixes) {
			List<File> matching = new ArrayList<>();
			for (File f : files) {
				// the rest of the name must be the time stamp, so "agentDB_1_" does not match "agentDB_12_..."
				if (f.isFile() && f.getName().startsWith(prefix) && f.getName().substring(prefix.length()).matches("\\d{8}_\\d{6}\\..+")) {
					matching.add(f);
				}
			}
			matching.sort((a, b) -> b.getName().compareTo(a.getName()));
			for (int i = keep; i < matching.size(); i++) {
				Files.delete(matching.get(i).toPath());
			}
		}
	}

	/** The target as a folder: "FILE:///C:/backup" and "file:///var/backup" URLs, plain or UNC paths. */
	protected File getTargetFolder() throws IOException {
		String path = targetConfig.getBackupUncPath();
		if (StringUtils.isNullOrEmpty(path)) {
			throw new IOException("No backup target configured");
		}
		if (path.toLowerCase().startsWith("file:")) {
			path = URLDecoder.decode(path.substring(5), "UTF-8").replaceFirst("^/+", "");
			if (!path.matches("^[A-Za-z]:.*")) {
				path = "/" + path;
			}
		} else if (path.matches("^[A-Za-z][A-Za-z0-9+.-]+://.*")) {
			throw new IOException("Unsupported backup target: " + path);
		}
		return new File(path);
	}
}
