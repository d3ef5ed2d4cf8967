/*
 * Packs folders into zip archives, optionally encrypted with an AES key, and unpacks them. The
 * tests check that an encrypted archive opens only with its key and that entries whose path ends
 * outside the target folder are refused. They also check that unpacking without overwrite keeps
 * existing files.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {
	/**
	 * JUnit gives each test its own temporary folder here.
	 */
	@TempDir
	Path tmp;

	@Test
	void cryptedArchiveRoundTripsOnlyWithItsKey() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		// A 70000-byte file beside the nested text file, whose size must survive the round trip.
		Files.write(tmp.resolve("src/b.bin"), new byte[70000]);
		String archive = tmp.resolve("src/arch.zip").toString(); // inside the folder: not packed into itself
		ZipUtils.zipDir(archive, tmp.resolve("src").toString(), new SecretKeySpec(new byte[16], "AES"));
		byte[] bytes = Files.readAllBytes(Path.of(archive));
		// The entry name does not show in the raw bytes, so the entry listing is encrypted too.
		assertFalse(new String(bytes, "ISO-8859-1").contains("a.txt"));
		try (FileInputStream in = new FileInputStream(archive)) {
			ZipUtils.unzipArchive(in, tmp.resolve("out").toString(), new SecretKeySpec(new byte[16], "AES"));
		}
		assertEquals("alpha", Files.readString(tmp.resolve("out/sub/a.txt")));
		assertEquals(70000, Files.size(tmp.resolve("out/b.bin")));
		assertFalse(Files.exists(tmp.resolve("out/arch.zip")));
		byte[] other = new byte[16];
		other[0] = 1;
		// A key differing in one byte, or five bytes that are no archive, fail with IOException.
		assertThrows(IOException.class, () -> ZipUtils.unzipArchive(new ByteArrayInputStream(bytes), tmp.resolve("out2").toString(), new SecretKeySpec(other, "AES")));
		assertThrows(IOException.class, () -> ZipUtils.unzipArchive(new ByteArrayInputStream(new byte[5]), tmp.resolve("out3").toString(), new SecretKeySpec(other, "AES")));
	}

	@Test
	void entriesLeavingTheTargetAreRefusedAndKeepIsHonoured() throws Exception {
		Files.createDirectories(tmp.resolve("t"));
		// Names climbing one level, climbing through a subfolder, absolute with parent steps, and
		// into sibling t2, whose name starts like the target's.
		for (String name : new String[] { "../evil.txt", "sub/../../evil.txt", "/etc/../../" + tmp.resolve("evil.txt") , "../t2/x.txt" }) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry(name));
				z.write(1);
			}
			assertThrows(IOException.class, () -> ZipUtils.unzipArchive(new ByteArrayInputStream(b.toByteArray()), tmp.resolve("t").toString()), name);
		}
		// Nothing landed outside t, not even the t2 folder.
		assertFalse(Files.exists(tmp.resolve("evil.txt")) || Files.exists(tmp.resolve("t2")));
		// without overwrite an existing file stays
		Files.writeString(tmp.resolve("t/keep.txt"), "old");
		Files.createDirectories(tmp.resolve("s"));
		Files.writeString(tmp.resolve("s/keep.txt"), "new");
		Files.writeString(tmp.resolve("s/add.txt"), "add");
		ZipUtils.zipDir(tmp.resolve("a.zip").toString(), tmp.resolve("s").toString());
		ZipUtils.unzipArchive(tmp.resolve("a.zip").toString(), tmp.resolve("t").toString(), false);
		assertEquals("old", Files.readString(tmp.resolve("t/keep.txt")));
		// Files absent from the target are still unpacked.
		assertEquals("add", Files.readString(tmp.resolve("t/add.txt")));
	}
}
