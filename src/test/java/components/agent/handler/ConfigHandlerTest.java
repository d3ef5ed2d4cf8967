/*
 * Saves an SNMP config into a fresh agent config folder. It then checks that a new handler on that
 * folder loads the config, that the config needs a down sync only against an older last sync, and
 * that an export with one flag set packs only that config.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SnmpConfig;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** An agent's configs on the server: a stored config survives a reload, syncs down once, and exports alone. */
class ConfigHandlerTest {

	@Test
	void serverSetConfigIsReloadedSyncedDownAndExported() throws Exception {
		String dir = Files.createTempDirectory("agentcfg").toString();
		ConfigHandler ch = new ConfigHandler("r3-cfg", dir);
		ch.init();
		ch.loadConfigNoSave();
		// A fresh folder starts with total OIDs off.
		assertFalse(ch.getSnmpConfig().isUseTotalOIDs());
		Date lastDownSync = new Date(System.currentTimeMillis() - 5000);
		SnmpConfig c = new SnmpConfig();
		c.setUseTotalOIDs(true);
		// a config written into the agent's config folder (SOAP setAgentSnmpConfig lies behind the licence)
		c.save(ch.getConfigPath(), true, false);
		ConfigHandler again = new ConfigHandler("r3-cfg", dir);
		again.loadConfigNoSave();
		SnmpConfig r = again.getSnmpConfig();
		assertTrue(r.isUseTotalOIDs());
		// The config was saved after lastDownSync, five seconds back, but before a time five
		// seconds ahead, so only the first check finds it due.
		assertTrue(r.needsSync(false, new ObjectChangesList(), lastDownSync));
		assertFalse(r.needsSync(false, new ObjectChangesList(), new Date(System.currentTimeMillis() + 5000)));
		// Only one of the export flags is true.
		again.createConfigExport(dir, "configset.scp", false, false, false, false, false, false, false, false, false, false, false, true, false,
				false, false);
		try (ZipFile z = new ZipFile(dir + "/configset.scp")) {
			List<String> names = Collections.list(z.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
			assertEquals(1, names.size(), names.toString());
			assertTrue(names.get(0).toLowerCase().contains("snmp"), names.toString());
		}
	}
}
