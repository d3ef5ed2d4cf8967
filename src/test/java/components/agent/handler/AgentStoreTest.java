/*
 * Fills one agent store in a temporary folder with a single managed printer, its black toner,
 * three months of levels, orders, counters and tickets, and one alert. It then runs against that
 * store the filter strings and statistics calls the jobs build. The static fields are set once in
 * fill and read by every test. A test that adds rows therefore removes them again, or works in
 * stores of its own, as the takeover test does with two fresh handlers.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.agent.statistics.DeviceStatistics;
import components.agent.statistics.TonerStatistics;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.list.DeviceList;
import components.core.device.tickets.Ticket;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent store under the queries of the sync, SOAP and agent data jobs. */
class AgentStoreTest {
	static DatabaseConfig config;
	static StoreHandler store;
	static NetworkDevice device;
	static Toner toner;
	// three months
	static final String[] DAYS = { "2024-01-10 10:00:00", "2024-02-10 10:00:00", "2024-03-10 10:00:00" };

	/**
	 * Index 0, 1 and 2 give the January, February and March stamps; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Timestamp ts(int i) {
		return Timestamp.valueOf(DAYS[i]);
	}

	@BeforeAll
	static void fill() throws Exception {
		String dir = Files.createTempDirectory("agentstore").toString();
		config = new DatabaseConfig("agent_r3", dir, dir, dir);
		store = StoreHandler.getNewInstance("r3-agent", null, config);
		device = new NetworkDevice("r3-agent");
		device.deviceId = "dev1";
		device.name = "Printer 1";
		device.managed = true;
		device.printDevice = new PrintDevice(device);
		device.printDevice.serialNo = "SN1";
		toner = new Toner(device.printDevice, "r3-agent");
		toner.tonerId = "black";
		device.printDevice.toners.add(toner);
		// Month i gets level 90 - 30i (90, 60, 30), order ord i, counter total 1000(i+1) and
		// ticket tic i. ord0 has no run id, while ord1 and ord2 share run1. Each order's record
		// timestamp equals its order date, which the sync and takeover tests rely on.
		for (int i = 0; i < 3; i++) {
			TonerLevel l = new TonerLevel();
			l.tonerLevelDate = ts(i);
			l.tonerLevel = 90 - i * 30;
			toner.tonerLevels.add(l);
			TonerOrder o = new TonerOrder();
			o.tonerOrderId = "ord" + i;
			o.tonerOrderDate = ts(i);
			o.orderRunId = i == 0 ? null : "run1";
			o.recordTimestamp = ts(i);
			toner.tonerOrders.add(o);
			PrintCounter c = new PrintCounter();
			c.counterId = "cnt" + i;
			c.counterDate = ts(i);
			c.total = 1000 * (i + 1);
			device.printDevice.counters.add(c);
			Ticket t = new Ticket();
			t.ticketId = "tic" + i;
			t.deviceId = "dev1";
			t.ticketDate = ts(i);
			store.persistTicket(t, false);
		}
		DeviceAlert a = new DeviceAlert(device.printDevice);
		a.alertIndex = 1;
		a.alertDate = ts(2);
		device.printDevice.alerts.add(a);
		store.persistDevice(device);
		store.persistToner(device, toner);
		store.persistAlerts(device, true);
	}

	@AfterAll
	static void close() throws Exception {
		store.close();
	}

	/**
	 * Keeps list order, so comparing with List.of also checks the sort the store applied.
	 */
	static <T> List<Object> ids(List<T> list, java.util.function.Function<T, Object> id) {
		return list.stream().map(id).collect(Collectors.toList());
	}

	@Test
	void reopenedStoreKeepsDevicesWithTonersAndNewestCounter() throws Exception {
		// Opens the same store afresh, so the assertions read stored rows rather than the objects
		// built in fill.
		StoreHandler other = StoreHandler.getNewInstance("r3-agent", null, config);
		try {
			DeviceList list = new DeviceList();
			other.fillDevices(list);
			assertEquals(1, list.size());
			NetworkDevice d = list.get(0);
			assertEquals("Printer 1", d.name);
			assertEquals("SN1", d.printDevice.serialNo);
			assertEquals(List.of("black"), ids(d.printDevice.toners, t -> t.tonerId));
			// Of the three stored counters only the newest, cnt2, comes back with the device.
			assertEquals(List.of("cnt2"), ids(d.printDevice.counters, c -> c.counterId));
			assertEquals(1, d.printDevice.alerts.size());
			assertEquals(1, other.getStore().getVersion());
		} finally {
			other.close();
		}
	}

	/** Job 13: the devices the SOAP reads take their current levels from carry each toner's latest stored level. */
	@Test
	void loadedTonersCarryTheirLatestStoredLevel() throws Exception {
		DeviceList list = new DeviceList();
		store.fillDevices(list);
		// The March level, 30, is returned because it is the latest by date, though January's 90
		// is the highest value.
		assertEquals(30, list.getById("dev1").printDevice.toners.get(0).tonerLevels.getMaxLevel().tonerLevel);
	}

	@Test
	void orderFiltersOfTheSoapCallsRunOnContractType() throws Exception {
		// Every filter starts with the contractType conditions the SOAP calls put in front, so the
		// order query has to resolve that column too.
		String open = "contractType <> 5 AND contractType <> 6 AND ";
		assertEquals(List.of("ord0"), ids(store.getTonerOrders(open + "orderRunId is NULL", "", 0, 0), o -> o.tonerOrderId));
		assertEquals(List.of("ord1", "ord2"), ids(store.getTonerOrders(device, open + "(tonerOrderDate >= '2024-02-01 00:00:00.000')",
				"tonerOrderDate", 0, 0), o -> o.tonerOrderId));
		// No order was marked pushed, so all three match.
		assertEquals(3, store.getTonerOrders(open + "tonerOrderPushed = FALSE", "deviceId", 0, 0).size());
	}

	@Test
	void syncFilterOnRecordTimestampRunsOnEveryDeviceTable() throws Exception {
		// Orders keep the record timestamps set in fill, so only ord2 from March is newer than
		// this mid-February cut. Alerts, counters and levels got no record timestamp in fill, and
		// every stored one still matches.
		String since = "(recordTimestamp > '2024-02-15 00:00:00.000')";
		NetworkDevice d = new NetworkDevice("r3-agent");
		d.deviceId = "dev1";
		d.printDevice = new PrintDevice(d);
		Toner t = new Toner(d.printDevice, "r3-agent");
		t.tonerId = "black";
		store.fillAlerts(d, since, "", 0, 0);
		store.fillPrintCounters(d, since, "", 0, 0);
		store.fillTonerLevels(d, t, since, "", 0, 0);
		store.fillTonerOrders(d, t, since, "", 0, 0);
		assertEquals(1, d.printDevice.alerts.size());
		assertEquals(3, d.printDevice.counters.size());
		assertEquals(3, t.tonerLevels.size());
		assertEquals(List.of("ord2"), ids(t.tonerOrders, o -> o.tonerOrderId));
	}

	@Test
	void orderAndTicketHistoryKeepToThePeriod() throws Exception {
		TonerStatistics ts = new TonerStatistics(store);
		// Month 2 among orders with a run id: ord0 has none and ord2 falls in March, which leaves
		// ord1.
		assertEquals(List.of("ord1"), ids(ts.getOrderRuns(null, 2024, 2, null, null, false, ""), o -> o.tonerOrderId));
		// Orders from February through March, newest first.
		assertEquals(List.of("ord2", "ord1"), ids(ts.getTonerOrderHistory(null, "", "", 0, 0, ts(1), ts(2), false, ""), o -> o.tonerOrderId));
		// From January on, sorted by order date, one row at offset 1 gives the middle order, ord1.
		assertEquals(List.of("ord1"), ids(ts.getTonerOrderHistory(null, "dev1", "tonerorders.tonerOrderDate", 1, 1, ts(0), null, true, ""),
				o -> o.tonerOrderId));
		// Month 0 still returns rows, and the first one carries the device name.
		assertEquals("Printer 1", ts.getOrderRuns(null, 2024, 0, null, null, false, "").get(0).name);
		// Tickets from February on, newest first; January's tic0 is left out.
		assertEquals(List.of("tic2", "tic1"),
				ids(new DeviceStatistics(store).getTickets(null, null, 0, 0, ts(1), null, false, ""), x -> x.ticketId));
	}

	@Test
	void takeoverOfAnAgentDatabaseKeepsNewerServerOrderStates() throws Exception {
		// src uses the new folder and dst its t subfolder, so the copy runs between two separate
		// stores.
		String dir = Files.createTempDirectory("agentsrc").toString();
		StoreHandler src = StoreHandler.getNewInstance("r3-agent", null, new DatabaseConfig("agent_r3", dir, dir, dir));
		StoreHandler dst = StoreHandler.getNewInstance("r3-agent", null, new DatabaseConfig("agent_r3", dir + "/t", dir, dir));
		try {
			src.getStore().forceUpdate = dst.getStore().forceUpdate = true;
			src.persistDevice(device);
			src.persistToner(device, toner);
			TonerOrder o = src.getTonerOrder("ord1");
			o.erpHandled = true;
			o.externalOrderId = "ERP-7";
			// Stamped March, newer than src's February copy of ord1; it is the only order put into
			// dst.
			o.recordTimestamp = ts(2);
			dst.persistTonerOrder(device, o);
			// Steps in order: back up dst's order table, clear dst, copy src in, lay the backed-up
			// order states over the copy, then drop the backup.
			StoreHandler.backupOrderTable(dst.getStore(), null);
			StoreHandler.clearStore(dst.getStore(), null);
			StoreHandler.copyStore(src.getStore(), dst.getStore(), false, null);
			StoreHandler.restoreOrderStates(dst.getStore(), null);
			StoreHandler.dropBackupOrderTable(dst.getStore(), null);
			assertEquals("ERP-7", dst.getTonerOrder("ord1").externalOrderId);
			// ord2 was never in dst, so it keeps the value copied from src.
			assertEquals("", dst.getTonerOrder("ord2").externalOrderId);
			assertEquals(3, dst.getPrintCounters("", "", 0, 0).size());
			try (java.sql.ResultSet rs = dst.getResultSet("SELECT COUNT(*) FROM version", false)) {
				rs.next();
				// The copy leaves exactly one version row in dst.
				assertEquals(1, rs.getInt(1));
			}
		} finally {
			src.close();
			dst.close();
		}
	}

	@Test
	void serverEditOfAStoredDeviceIsRecordedForTheAgent() throws Exception {
		NetworkDevice d = new NetworkDevice("r3-agent");
		d.deviceId = "dev2";
		d.location = "old";
		store.persistDevice(d);
		d.location = "new";
		// Storing the same device again with a new location records just that property as a
		// change.
		store.persistDevice(d);
		ObjectChangesList changes = new ObjectChangesList();
		store.fillObjectChanges(changes, "objectId = 'dev2'", "", 0, 0);
		assertEquals(List.of("location:new"), ids(changes, c -> c.propertyName + ":" + c.newValue));
		// dev2 is removed so later reads of the shared store still find only the device from fill.
		store.deleteDevice(d);
		// SOAP setAgentExternalTicketId: stored ticket edited and stamped; an older copy is not stored over it
		Ticket t = store.getTicket("tic0");
		// A second copy loaded before the edit, standing for an older write.
		Ticket stale = store.getTicket("tic0");
		t.externalTicketId = "EXT-1";
		t.updateTimestamp();
		store.persistTicket(t, false);
		// Its record timestamp is set back to January, older than the edited copy, so persisting
		// it leaves EXT-1 in place.
		stale.recordTimestamp = ts(0);
		stale.externalTicketId = "OLD";
		store.persistTicket(stale, false);
		assertEquals("EXT-1", store.getTicket("tic0").externalTicketId);
		changes.clear();
		store.fillObjectChanges(changes, "objectId = 'tic0'", "", 0, 0);
		// The refused stale write adds no change entry.
		assertEquals(List.of("externalTicketId:EXT-1"), ids(changes, c -> c.propertyName + ":" + c.newValue));
	}
}
