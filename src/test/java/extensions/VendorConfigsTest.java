package extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import extensions.epson.ers.ERSConfig;
import extensions.hp.sds.SDSConfig;
import extensions.kyocera.kfs.KFSConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vendor cloud settings and matches as the server keeps them across a restart, and as the GUI gets them. */
class VendorConfigsTest {

	@Test
	void secretsAndMatchesSurviveARestart(@TempDir Path tmp) throws Exception {
		String dir = tmp.toString();
		KFSConfig k = new KFSConfig();
		k.setKfsApiPasswd("api-secret");
		k.setKfsPasswd("user-secret");
		k.addKFSGroupId("a1", "G1");
		k.addKFSGroupId("a1", "G2");
		k.addKFSDeviceId("G2", "d1", "K1");
		k.save(dir, true, false);
		SDSConfig s = new SDSConfig();
		s.setSdsApiKey("sds-key");
		s.setSDSCustomerId("a1", 7);
		s.setSDSConnectorKey("a1", "c1");
		s.addSDSDeviceId(7, "d1", "S1");
		s.save(dir, true, false);
		ERSConfig e = new ERSConfig();
		e.setErsSecret("ers-secret");
		e.addERSDeviceLink("a1", "d1", "http://page");
		e.save(dir, true, false);
		String files = Files.readString(Path.of(dir, "KFSConfig.xml")) + Files.readString(Path.of(dir, "SDSConfig.xml"))
				+ Files.readString(Path.of(dir, "ERSConfig.xml"));
		assertFalse(files.contains("secret") || files.contains("sds-key"), files); // no secret in plain text on disk
		assertEquals("api-secret", k.getKfsApiPasswd()); // nor encoded in memory after saving

		k = new KFSConfig();
		k.load(dir);
		assertEquals("api-secret", k.getKfsApiPasswd());
		assertEquals("user-secret", k.getKfsPasswd());
		assertEquals("K1", k.getKFSDeviceId("a1", "d1")); // found in any group of the agent
		assertNull(k.getKFSDeviceId("a2", "d1"));
		s = new SDSConfig();
		s.load(dir);
		assertEquals("sds-key", s.getSdsApiKey());
		assertEquals("S1", s.getSDSDeviceId(7, "d1"));
		s.removeSDSCustomerId("a1"); // forgets the customer's devices and key
		assertEquals(0, s.getSDSCustomerId("a1"));
		assertNull(s.getSDSDeviceId(7, "d1"));
		assertNull(s.getSDSConnectorKey("a1"));
		e = new ERSConfig();
		e.load(dir);
		assertEquals("ers-secret", e.getErsSecret());
		assertEquals("http://page", e.getERSDeviceLink("a1", "d1"));
		assertEquals("############", e.buildGuiClone().getErsSecret());
	}
}
