/*
 * Checks the config save and load cycle on a subclass that reports version 3. Saving writes an XML
 * file that only its owner can read and write, with the password not in clear text, while the
 * in-memory value stays readable. Each later save keeps the previous file as .bak. Load falls back
 * to that copy when the main file is damaged, and throws once neither file can be read.
 */
package components.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigBaseTest {
	@XmlRootElement
	public static class R1Config extends ProxyConfig {
		@Override
		protected int currentVersion() {
			return 3;
		}
	}

	static R1Config config(String server) {
		R1Config c = new R1Config();
		c.setProxyServer(server);
		c.setProxyPassword("r1-s3cret");
		return c;
	}

	@Test
	void savedConfigLoadsBackFromFileOrItsBak(@TempDir Path dir) throws Exception {
		String path = dir.toString();
		Path file = dir.resolve("R1Config.xml");
		// With nothing saved yet, load reports false instead of throwing.
		assertFalse(new R1Config().load(path));
		R1Config c = config("first");
		c.save(path, true, true, true);
		assertEquals("r1-s3cret", c.getProxyPassword());
		assertFalse(Files.readString(file).contains("r1-s3cret"));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		config("second").save(path, true, true);
		R1Config l = new R1Config();
		assertTrue(l.load(path));
		assertEquals("second", l.getProxyServer());
		assertEquals("r1-s3cret", l.getProxyPassword());
		assertEquals(3, l.getVersion());
		// a damaged file falls back to the .bak (the state before the last save)
		Files.writeString(file, "<r1Config><proxyServer>cut");
		assertTrue(l.load(path));
		assertEquals("first", l.getProxyServer());
		assertEquals("r1-s3cret", l.getProxyPassword());
		Files.delete(dir.resolve("R1Config.xml.bak"));
		assertThrows(Exception.class, () -> new R1Config().load(path));
	}
}
