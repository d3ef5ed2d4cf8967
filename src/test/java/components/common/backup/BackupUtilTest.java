package components.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupUtilTest {
	/**
	 * Builds a helper for the given target URL, keep count and staging folder, with a config whose
	 * currentVersion returns 1.
	 */
	static BackupUtil util(String target, int keep, Path local) {
		BackupTargetConfig c = new BackupTargetConfig() {
			@Override
			protected int currentVersion() {
				return 1;
			}
		};
		c.setBackupUncPath(target);
		c.setBackupsToKeep(keep);
		return new BackupUtil(c, local.toString());
	}

	static TreeSet<String> names(Path dir) throws IOException {
		try (var s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString()).collect(java.util.stream.Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void archivesGoToTheTargetAndOnlyTheNewestPerKindStay(@TempDir Path tmp) throws Exception {
		Path data = Files.createDirectories(tmp.resolve("data/db/cache"));
		Files.writeString(data.resolve("../x.dat"), "x");
		Files.writeString(data.resolve("c.tmp"), "c");
		Path local = Files.createDirectories(tmp.resolve("local"));
		Path target = tmp.resolve("tar get");
		// The target folder name has a space, so the raw URI path carries it percent-encoded, and
		// the upload has to reach the real folder from it.
		BackupUtil u = util("file://" + target.toUri().getRawPath(), 2, local);
		// The cache subfolder is excluded, so the zip holds only the db folder entry and db/x.dat.
		String a = u.buildArchive("serverDB_", tmp.resolve("data").toString(), "db", new String[] { "cache" });
		try (ZipFile z = new ZipFile(local.resolve(a).toFile())) {
			assertEquals(List.of("db/", "db/x.dat"), z.stream().map(e -> e.getName()).sorted().toList());
		}
		u.uploadArchives();
		u.cleanArchiveSources();
		assertEquals(0, names(local).size());
		for (String n : new String[] { "serverDB_20250101_000000.zip", "serverDB_20260101_000000.zip", "agentDB_1_20240101_000000.zip",
				"agentDB_12_20200101_000000.zip", "agentDB_12_20210101_000000.zip", "other.zip" }) {
			Files.writeString(target.resolve(n), "");
		}
		// Two archives are kept per prefix, so serverDB_ loses only its oldest file while the new
		// archive and the later one stay. Neither agentDB_ prefix has more than two files, and
		// other.zip matches no listed prefix.
		u.cleanArchives(List.of("serverDB_", "agentDB_1_", "agentDB_12_"));
		assertEquals(new TreeSet<>(List.of(a, "serverDB_20260101_000000.zip", "agentDB_1_20240101_000000.zip", "agentDB_12_20200101_000000.zip",
				"agentDB_12_20210101_000000.zip", "other.zip")), names(target));
		assertThrows(IOException.class, () -> util("ftp://host/x", 1, local).uploadArchives());
		assertThrows(IOException.class, () -> util("", 1, local).uploadArchives());
	}
}
