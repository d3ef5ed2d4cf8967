/*
 * Starts the test server and registers one agent with the manager. It builds that agent's config,
 * database, licence and device handlers over a temporary folder, then feeds found devices into the
 * device handler and checks its managed, unmanaged and print device lists against the store. The
 * handler set is static and shared by the tests, so each test deletes the devices it adds. The
 * agent leaves the manager after the last test.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.manager.AgentManager;
import components.common.configuration.DatabaseConfig;
import components.agent.store.FixLevel;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.netscan.ScanSettings;
import components.server.TestServer;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Managed/unmanaged device lists of an agent loaded as the server loads agents (AgentHandlers over a temp store, beside the started server). */
class DeviceHandlerTest {
	static AgentHandlers h;

	@BeforeAll
	static void load() throws Exception {
		TestServer.start();
		String dir = Files.createTempDirectory("agentdh").toString();
		// Setup order: register the agent, create and init its config handler, set the database
		// config, init the licence, then the remaining handlers.
		h = (AgentHandlers) AgentManager.getInstance().addAgent(new AgentHandlers("r3-dh"));
		h.initConfigHandler(dir);
		h.getConfigHandler().init();
		h.setDatabaseConfig(new DatabaseConfig("agent_r3_dh", dir + "/db", dir, dir));
		h.initLicenseHandler();
		h.initHandlers(true, false, null);
	}

	@AfterAll
	static void close() throws Exception {
		AgentManager.getInstance().removeAgent("r3-dh");
	}

	/**
	 * Builds a device as a scan reports it, without a device id; an empty mac leaves only the
	 * serial to match on.
	 */
	static NetworkDevice found(String mac, String serial, String ip) {
		NetworkDevice d = new NetworkDevice();
		d.macAddress = mac;
		d.ipAddress = ip;
		d.printDevice = new PrintDevice(d);
		d.printDevice.serialNo = serial;
		return d;
	}

	/**
	 * Reads the devices back from the store rather than from the handler's lists.
	 */
	static DeviceList stored() throws Exception {
		DeviceList list = new DeviceList();
		h.getStoreHandler().fillDevices(list);
		return list;
	}

	@Test
	void foundDeviceIsSortedMergedByMacOrSerialAndDeleted() throws Exception {
		DeviceHandler dh = (DeviceHandler) h.getDeviceHandler();
		NetworkDevice a = found("00-11-22-33-44-55", "SN-A", "10.0.0.5");
		// managed false puts the new device on the unmanaged list.
		dh.handleFoundDevice(a, false, null);
		assertTrue(dh.getUnmanagedDevices().contains(a));
		assertFalse(dh.getManagedDevices().contains(a));
		// found again under another id: same device, now managed
		NetworkDevice again = found("00-11-22-33-44-55", "SN-A", "10.0.0.6");
		again.deviceId = "other";
		dh.handleFoundDevice(again, true, null);
		// The handler rewrites the incoming id to the stored one and moves the device between
		// lists; the address comes from the newer find, .6.
		assertEquals(a.deviceId, again.deviceId);
		assertTrue(dh.getManagedDevices().contains(a));
		assertFalse(dh.getUnmanagedDevices().contains(a));
		assertEquals(1, dh.getPrintDevices().size());
		assertEquals("10.0.0.6", dh.getDeviceBySerialNo("SN-A").ipAddress);
		assertTrue(stored().getById(a.deviceId).managed);
		// serial match without mac
		dh.handleFoundDevice(found("", "SN-A", "10.0.0.7"), true, null);
		// Still one print device: with an empty mac the serial alone matches.
		assertEquals(1, dh.getPrintDevices().size());
		dh.deleteDevice(a, "admin");
		// Deletion empties all three lists and the store row.
		assertEquals(0, dh.getPrintDevices().size() + dh.getManagedDevices().size() + dh.getUnmanagedDevices().size());
		assertNull(stored().getById(a.deviceId));
	}

	@Test
	void fixLevelOneAssignsFittingPartsOnceAndIsStored() throws Exception {
		DeviceHandler dh = (DeviceHandler) h.getDeviceHandler();
		NetworkDevice d = found("", "SN-F", "10.3.0.1");
		d.manufacturer = "Acme";
		d.model = "P1";
		Toner t = new Toner(d.printDevice, "r3-dh");
		t.tonerId = "cyan";
		t.tonerColor = 2;
		d.printDevice.toners.add(t);
		dh.handleFoundDevice(d, false, null);
		SupplyPart p = new SupplyPart();
		p.partId = "part-c";
		// Manufacturer and model differ from the device's only by case, and toner colour 2
		// matches.
		p.manufacturer = "acme";
		p.model = "p1";
		p.tonerColor = 2;
		h.getStoreHandler().persistSupplyPart(p);
		dh.loadSupplyParts();
		// Setting the stored level to 0 makes checkFixlevel perform level 1 and return 1.
		h.getStoreHandler().getStore().updateFixLevel(0);
		assertEquals(1, FixLevel.checkFixlevel(h.getStoreHandler()));
		assertEquals(1, h.getStoreHandler().getStore().getFixLevel());
		// The assigned part is read back from the store, not from the in-memory toner.
		assertEquals("part-c", stored().getById(d.deviceId).printDevice.toners.get(0).partId);
		dh.deleteDevice(d, "admin");
	}

	@Test
	void newDeviceJoinsTheGroupOfItsIpRange() throws Exception {
		DeviceHandler dh = (DeviceHandler) h.getDeviceHandler();
		DeviceGroup g = new DeviceGroup("g1", "Floor 1");
		// One dash range and one single address, separated by a comma.
		g.ipRanges = "10.1.0.1-10.1.0.50, 10.2.0.9";
		dh.getDeviceGroups().add(g);
		ScanSettings s = new ScanSettings(new components.core.configuration.NetworkConfig());
		s.assignNewToGroup = true;
		NetworkDevice in = found("", "SN-G1", "10.1.0.20"), single = found("", "SN-G2", "10.2.0.9"), out = found("", "SN-G3", "10.1.0.51");
		for (NetworkDevice d : new NetworkDevice[] { in, single, out })
			dh.handleFoundDevice(d, false, s);
		assertEquals("g1", in.groupId);
		assertEquals("g1", single.groupId);
		// .51 lies one past the range end, so the device joins no group and stays at "0".
		assertEquals("0", out.groupId);
		for (NetworkDevice d : new NetworkDevice[] { in, single, out })
			dh.deleteDevice(d, "admin");
	}

	/** SOAP getChangesSince: the server's edits of one device from a date on. */
	@Test
	void serverEditsOfADeviceAreTrackedFromTheirDate() throws Exception {
		DeviceHandler dh = (DeviceHandler) h.getDeviceHandler();
		NetworkDevice d = found("", "SN-E", "10.4.0.1");
		dh.handleFoundDevice(d, true, null);
		// The pause puts since after the rows written when the device was found, so only the later
		// edit counts.
		Thread.sleep(20);
		Date since = new Date();
		d.location = "Floor 2";
		h.getStoreHandler().persistDevice(d);
		assertEquals(List.of("location:Floor 2"),
				dh.getChangesSince(d.deviceId, since).stream().map(c -> c.propertyName + ":" + c.newValue).collect(Collectors.toList()));
		// Another device id, or a date a minute later through the overload without a device id,
		// yields no changes.
		assertTrue(dh.getChangesSince("other", since).isEmpty() && dh.getChangesSince(new Date(since.getTime() + 60000)).isEmpty());
		dh.deleteDevice(d, "admin");
	}

	/** /json/statistics/orders of a month, as the GUI asks for it. */
	@Test
	void orderHistoryOfAMonthKeepsToTheMonth() throws Exception {
		NetworkDevice d = found("", "SN-O", "10.5.0.1");
		((DeviceHandler) h.getDeviceHandler()).handleFoundDevice(d, true, null);
		Toner t = new Toner(d.printDevice, "r3-dh");
		t.tonerId = "black";
		d.printDevice.toners.add(t);
		// One minute before February, one minute into it, and the first instant of March, so both
		// edges of the month are tested.
		for (String day : new String[] { "2024-01-31 23:59:00", "2024-02-01 00:01:00", "2024-03-01 00:00:00" }) {
			TonerOrder o = new TonerOrder();
			o.tonerOrderId = "order-" + day.substring(0, 10);
			o.tonerOrderDate = Timestamp.valueOf(day);
			t.tonerOrders.add(o);
		}
		h.getStoreHandler().persistToner(d, t);
		// Goes through the HTTP JSON route as admin, as the GUI does.
		String res = TestServer.get(TestServer.admin(), "/json/statistics/orders?agentId=r3-dh&year=2024&month=2");
		assertTrue(res.contains("order-2024-02-01") && !res.contains("order-2024-01-31") && !res.contains("order-2024-03-01"), res);
		((DeviceHandler) h.getDeviceHandler()).deleteDevice(d, "admin");
	}
}
