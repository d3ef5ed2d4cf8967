/*
 * Checks the device-side sync lists. Supply parts match by manufacturer, model, description and
 * max level ignoring case. An older key also matches after the max level changes, but not after
 * the colour does. Devices are found by printer serial, and field filters reach into the printer
 * part. Sorting ignores case. In the group merge the newer copy wins, added groups join and
 * deletions on either side apply. Sync gets agent handlers whose store accepts writes and keeps
 * nothing.
 */
package components.core.device.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.SyncObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The lookups, filters, sorting and merge rules of the device-side sync lists (supply parts, devices, groups). */
class SyncListsTest {

	static SupplyPart part(String id, String manu, String model, String desc, int level) {
		SupplyPart p = new SupplyPart();
		p.partId = id;
		p.manufacturer = manu;
		p.model = model;
		p.tonerDescription = desc;
		p.tonerMaxLevel = level;
		return p;
	}

	/**
	 * Collects object ids in list order so order-sensitive asserts compare plain strings.
	 */
	static List<String> ids(SyncList<? extends SyncObject> l) {
		ArrayList<String> r = new ArrayList<>();
		l.forEach(o -> r.add(o.getObjectId()));
		return r;
	}

	/**
	 * Uses the id as the name too and sets the stamp the merge and unsynced checks compare.
	 */
	static DeviceGroup group(String id, long stamp) {
		DeviceGroup g = new DeviceGroup(id, id);
		g.recordTimestamp = new Timestamp(stamp);
		return g;
	}

	@Test
	void supplyPartKeysAndOrder() throws Exception {
		SupplyPartList l = new SupplyPartList();
		l.add(part("p1", "Zeta", "LJ 400", "Black", 100));
		l.add(part("p2", "alpha", "HL 1", "Black", 0));
		SupplyPart q = part("x", "zeta", "lj 400", "BLACK", 100);
		assertSame(l.get(0), l.getByPart(q)); // same kind in any case, whatever the id
		assertNull(l.getByPart(null));
		q.tonerMaxLevel = 200;
		assertNull(l.getByPart(q)); // another max level is another kind ...
		assertSame(l.get(0), l.getByPartOldKey(q)); // ... but not for the old key
		q.tonerColor = 2;
		assertNull(l.getByPartOldKey(q));
		assertEquals(1, l.getByManufacturerModel("ZETA", "lj 400").size());
		// The model must match in full; a prefix finds nothing.
		assertEquals(0, l.getByManufacturerModel("zeta", "LJ 4").size());
		// searchValue matches part of a field in any case, so hl finds the HL 1 part.
		assertEquals(List.of("p2"), ids(l.getFiltered(Map.of("searchValue", "hl"))));
		// Several filter keys must all match.
		assertEquals(List.of("p1"), ids(l.getFiltered(Map.of("tonerMaxLevel", "100", "manufacturer", "zeta"))));
		assertEquals(List.of("p2", "p1"), ids(l.sortByManuModel())); // case ignored
		// sortBy maps a field name to a direction; descending puts 100 before 0.
		assertEquals(List.of("p1", "p2"), ids(l.sortBy(Map.of("tonerMaxLevel", "DESC"))));
	}

	@Test
	void devicesFoundByPrinterFields() throws Exception {
		DeviceList l = new DeviceList();
		for (String id : new String[] { "d1", "d2", "d3" }) {
			NetworkDevice d = new NetworkDevice();
			d.deviceId = id;
			d.manufacturer = id.equals("d1") ? "Zeta" : "alpha";
			if (!id.equals("d3")) {
				d.printDevice = new PrintDevice();
				d.printDevice.serialNo = "SN-" + id;
			}
			l.add(d);
		}
		// Serial lookup ignores case and reads through the printer part; d3 has none.
		assertEquals("d2", l.getBySerialNo("sn-D2").deviceId);
		assertNull(l.getBySerialNo("")); // an empty serial matches no device
		assertNull(l.getBySerialNo(null));
		// Filters ignore case and keep list order.
		assertEquals(List.of("d2", "d3"), ids(l.getFiltered(Map.of("manufacturer", "ALPHA"))));
		assertEquals(List.of("d1"), ids(l.getFiltered(Map.of("serialNo", "SN-d1")))); // a field of the printer part
		// Ascending by manufacturer, ignoring case, puts Zeta after both alpha devices.
		assertEquals("d1", ids(l.sortBy(Map.of("manufacturer", "ASC"))).get(2));
	}

	@Test
	void groupsMergeAndUnsynced() throws Exception {
		GroupList l = new GroupList();
		l.add(group("keep", 1000));
		l.add(group("newer", 1000));
		l.add(group("older", 3000));
		l.add(group("gone", 1000));
		// After a sync at 2000 only older, stamped 3000, is unsynced; the others are at 1000.
		assertEquals(List.of("older"), ids(l.getUnsynced(false, null, new Timestamp(2000))));
		assertEquals(4, l.getUnsynced(true, null, new Timestamp(2000)).size());
		assertEquals(4, l.getUnsynced(false, null, null).size()); // never synced

		GroupList in = new GroupList();
		in.add(group("newer", 2000));
		in.add(group("older", 2000));
		in.add(group("added", 2000));
		in.add(group("deletedHere", 2000));
		in.forEach(g -> g.groupName = "remote");
		ObjectChangesList remote = new ObjectChangesList();
		remote.add(new ObjectChange("DeviceGroup", "gone", null, null, null, "agent", ObjectChange.DELETED));
		ObjectChangesList local = new ObjectChangesList();
		local.add(new ObjectChange("DeviceGroup", "deletedHere", null, null, null, "server", ObjectChange.DELETED));
		// keep is untouched and gone is removed by the remote deletion. deletedHere is not added
		// because of the local one, while added joins. newer takes the remote name because its
		// remote stamp is later, and older keeps its own because its local stamp is later.
		assertTrue(l.Sync(in, local, remote, noStore()));
		assertEquals(List.of("keep", "newer", "older", "added"), ids(l));
		assertEquals("remote", l.getById("newer").groupName); // the newer remote copy wins
		assertEquals("older", l.getById("older").groupName); // a later local change stays
		assertFalse(l.Sync(null, local, null, noStore()));
	}

	/** Agent handlers whose store takes every write and keeps nothing. */
	static IAgentHandlers noStore() {
		// Any handler method returning IStoreHandler yields a proxy whose calls all return null,
		// and every other handler method returns null.
		InvocationHandler none = (p, m, a) -> m.getReturnType() == IStoreHandler.class
				? Proxy.newProxyInstance(IStoreHandler.class.getClassLoader(), new Class<?>[] { IStoreHandler.class }, (q, n, b) -> null)
				: null;
		return (IAgentHandlers) Proxy.newProxyInstance(IAgentHandlers.class.getClassLoader(), new Class<?>[] { IAgentHandlers.class }, none);
	}
}
