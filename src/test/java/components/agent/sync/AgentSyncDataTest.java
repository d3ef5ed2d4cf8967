/*
 * Builds one sync data object holding a managed device with a toner, an order and a change entry.
 * It saves the object once plain and once crypted, and reads each file back in the same mode.
 * Reading a file in the other mode must throw. Only the loaded copy records whether its file was
 * crypted.
 */
package components.agent.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.objectchanges.ObjectChange;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** The sync data file of an archive: written and read back, plain and crypted. */
class AgentSyncDataTest {

	@Test
	void dataFileRoundTripPlainAndCrypted() throws Exception {
		AgentSyncData d = new AgentSyncData();
		d.agentId = "r3-sync";
		d.syncVersion = 2;
		// Milliseconds are set so the round trip shows they survive.
		d.lastDownSync = Timestamp.valueOf("2024-02-10 10:00:00.123");
		NetworkDevice dev = new NetworkDevice("r3-sync");
		dev.deviceId = "dev1";
		dev.managed = true;
		dev.printDevice = new PrintDevice(dev);
		dev.printDevice.serialNo = "SN1";
		Toner t = new Toner(dev.printDevice, "r3-sync");
		t.tonerId = "black";
		dev.printDevice.toners.add(t);
		d.managedDevices.add(dev);
		d.orders = new TonerOrderList();
		TonerOrder o = new TonerOrder();
		o.tonerOrderId = "ord1";
		d.orders.add(o);
		d.changedItems.add(new ObjectChange("NetworkDevice", "dev1", "name", "a", "b", "server", ObjectChange.MODIFIED));
		Path dir = Files.createTempDirectory("syncdata");
		// Both files stay in the folder as datafalse.xml and datatrue.xml for the mismatch checks
		// below.
		for (boolean crypt : new boolean[] { false, true }) {
			String f = dir.resolve("data" + crypt + ".xml").toString();
			d.saveList(f, crypt);
			// The serial appears as text in the plain file and not in the crypted one.
			assertEquals(!crypt, new String(Files.readAllBytes(Path.of(f))).contains("SN1"));
			AgentSyncData r = AgentSyncData.loadList(f, crypt);
			assertEquals(d.lastDownSync, r.lastDownSync);
			assertEquals("SN1", r.managedDevices.get(0).printDevice.serialNo);
			assertEquals("black", r.managedDevices.get(0).printDevice.toners.get(0).tonerId);
			assertEquals("ord1", r.orders.get(0).tonerOrderId);
			assertEquals("b", r.changedItems.get(0).newValue);
			// No device ids were set, and the loaded list is empty rather than null.
			assertTrue(r.deviceIds.isEmpty());
			assertEquals(crypt, r.crypted);
		}
		// a plain file is no crypted one, and the reverse
		assertThrows(Exception.class, () -> AgentSyncData.loadList(dir.resolve("datafalse.xml").toString(), true));
		assertThrows(Exception.class, () -> AgentSyncData.loadList(dir.resolve("datatrue.xml").toString(), false));
		// Saving crypted leaves the flag of the saved object unchanged.
		assertFalse(d.crypted);
	}
}
