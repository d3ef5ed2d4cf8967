package components.base.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * Zip archives of folders. An archive crypted with a Key is the zip encrypted as one stream:
 * 16 random IV bytes, then "<key algorithm>/CBC/PKCS5Padding" (AES for the agents' keys).
 */
public class ZipUtils {

	private static Cipher cipher(Key key, int mode, byte[] iv) throws IOException {
		try {
			Cipher c = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
			c.init(mode, key, new IvParameterSpec(iv));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot set up the archive cipher", e);
		}
	}

	// ---- unpack

	/** Unpacks the archive file into the folder; existing files are kept unless overwrite. */
	public static long unzipArchive(String archive, String targetDir, boolean overwrite) throws IOException {
		try (InputStream in = new FileInputStream(archive)) {
			return unzip(in, targetDir, overwrite);
		}
	}

	/** Unpacks the zip stream (replacing files); returns the bytes written. */
	public static long unzipArchive(InputStream in, String targetDir) throws IOException {
		return unzip(in, targetDir, true);
	}

	/** Unpacks a crypted archive stream (see the class comment). */
	public static long unzipArchive(InputStream in, String targetDir, Key key) throws IOException {
		byte[] iv = in.readNBytes(16);
		if (iv.length != 16)
			throw new IOException("Crypted archive too short");
		InputStream plain = new BufferedInputStream(new CipherInputStream(in, cipher(key, Cipher.DECRYPT_MODE, iv)));
		// a wrong key gives no zip signature (else nothing would be unpacked, without an error)
		plain.mark(2);
		if (plain.read() != 'P' || plain.read() != 'K')
			throw new IOException("Wrong key or damaged archive");
		plain.reset();
		return unzip(plain, targetDir, true);
	}

	private static long unzip(InputStream in, String targetDir, boolean overwrite) throws IOException {
		File root = new File(targetDir).getCanonicalFile();
		root.mkdirs();
		long total = 0;
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
		ZipEntry e;
		while ((e = zip.getNextEntry()) != null) {
			File f = new File(root, e.getName()).getCanonicalFile();
			// no entry may leave the target folder
			if (!f.toPath().startsWith(root.toPath()))
				throw new IOException("Invalid archive entry: " + e.getName());
			if (e.isDirectory()) {
				f.mkdirs();
			} else if (overwrite || !f.exists()) {
				f.getParentFile().mkdirs();
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
					total += FileUtils.rewrite(zip, out);
				}
				if (e.getTime() > 0)
					f.setLastModified(e.getTime());
			}
		}
		return total;
	}

	// ---- pack

	/** Packs the folder's content (with its subfolders) into the archive. */
	public static void zipDir(String archive, String dir) throws IOException {
		zipDir(archive, dir, true);
	}

	/** Packs the folder's content into the archive; recursive takes the subfolders too. */
	public static void zipDir(String archive, String dir, boolean recursive) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)))) {
			add(zip, new File(dir), "", recursive, false, new File(archive));
		}
	}

	/** Packs the folder into a crypted archive (see the class comment). */
	public static void zipDir(String archive, String dir, Key key) throws IOException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		try (OutputStream file = new BufferedOutputStream(new FileOutputStream(archive))) {
			file.write(iv);
			try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(file, cipher(key, Cipher.ENCRYPT_MODE, iv)))) {
				add(zip, new File(dir), "", true, false, new File(archive));
			}
		}
	}

	/** Packs each folder of the list under its own name into one archive. */
	public static void zipDirList(String archive, List<String> dirs) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)))) {
			for (String dir : dirs) {
				File d = new File(dir);
				if (d.isDirectory())
					add(zip, d, d.getName() + "/", true, false, new File(archive));
			}
		}
	}

	/** Packs a folder of (log) files; files that cannot be read now (open, locked) are skipped. */
	public static void zipLogDir(String archive, String dir) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)))) {
			add(zip, new File(dir), "", true, true, new File(archive));
		}
	}

	private static void add(ZipOutputStream zip, File dir, String prefix, boolean recursive, boolean skipUnreadable, File archive)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.getCanonicalFile().equals(archive.getCanonicalFile()))
				continue;
			if (f.isDirectory()) {
				if (recursive) {
					zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
					zip.closeEntry();
					add(zip, f, prefix + f.getName() + "/", true, skipUnreadable, archive);
				}
				continue;
			}
			InputStream in;
			try {
				in = new BufferedInputStream(new FileInputStream(f));
			} catch (IOException e) {
				if (skipUnreadable)
					continue;
				throw e;
			}
			try (in) {
				ZipEntry e = new ZipEntry(prefix + f.getName());
				e.setTime(f.lastModified());
				zip.putNextEntry(e);
				FileUtils.rewrite(in, zip);
				zip.closeEntry();
			}
		}
	}
}
