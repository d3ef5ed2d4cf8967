/*
 * Runs the ExternalInterface scheduler task and the ServiceContract client against a ServiceHub
 * stub process, started on a free port with the login hubuser/hubpw. hub() seeds mapped counters
 * and reads back pushed data through the stub's admin routes under /hub. The first test swaps in
 * an enabled interface config aimed at the hub and runs the task. It then reads the log files
 * named after the interface to find the licence refusal. The second test opens a contract, checks
 * the count each push returns, and checks what the hub stored.
 */
package components.server.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.server.Stub;
import components.server.TestServer;
import components.server.manager.ConfigManager;
import components.server.schedulers.tasks.ExternalInterface;

import interfaces.common.CounterData;
import interfaces.common.CounterValue;
import interfaces.common.DeviceData;
import interfaces.common.SupplyData;
import interfaces.evatic.ServiceContract;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ExternalInterface task and the interface contract against the service hub stand-in. */
class ExternalInterfaceTest {
	static Process hub;
	/**
	 * The base URL ends in /hub; hub() appends the admin operation path to it.
	 */
	static String url;

	@BeforeAll
	static void startHub() throws Exception {
		int port = TestServer.freePort();
		url = "http://localhost:" + port + "/hub";
		hub = Stub.start("ServiceHub", port, "hubuser", "hubpw");
	}

	@AfterAll
	static void stopHub() {
		hub.destroy();
	}

	static String hub(String op, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + op));
		// A null body gives a GET, used to read back stored data.
		b = body == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void taskStopsAtLicenceBeforeTheHub() throws Exception {
		TestServer.start();
		// The active interface config is saved and restored in finally, so that the enabled test
		// config does not outlive this test.
		InterfaceConfig saved = ConfigManager.getInterfaceConfig();
		InterfaceConfig c = new InterfaceConfig();
		c.setInterfaceEnabled(true);
		c.setInterfaceIntervalEnabled(true);
		c.setInterfaceName("t5hub");
		c.setInterfaceEndpointUrl(url);
		c.setInterfaceEndpointPath("");
		c.setInterfaceLogin("hubuser");
		c.setInterfacePassword("hubpw");
		ConfigManager.setInterfaceConfig(c);
		try {
			// The task still returns true; the missing licence shows only in the interface log.
			assertTrue(new ExternalInterface("t5").runTask());
		} finally {
			ConfigManager.setInterfaceConfig(saved);
		}
		String log = "";
		// Every file in the log folder whose name starts with the interface name t5hub is read and
		// joined before the search.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(ConfigManager.getSystemConfig().getLogFilesPath()), "t5hub*")) {
			for (Path f : files) {
				log += Files.readString(f);
			}
		}
		assertTrue(log.contains("No Interface Service License found"), log);
	}

	@Test
	void contractPushesDevicesSuppliesAndCounters() throws Exception {
		ServiceContract contract = new ServiceContract();
		// A wrong password makes openContract throw.
		assertThrows(Exception.class, () -> contract.openContract("hubuser", "wrong", url));
		contract.openContract("hubuser", "hubpw", url);
		// S5 is the system id under which the hub keeps the mapped counters and the pushed data.
		contract.setExternalSystemId("S5");
		// Only MeterTotal is mapped for S5, so MeterTotalColor below is not on the mapped list.
		hub("/admin/MappedCounters", "{\"SystemId\":\"S5\",\"Counters\":[\"MeterTotal\"]}");
		assertEquals(List.of("MeterTotal"), contract.getMappedCounters());
		DeviceData d = new DeviceData();
		d.deviceId = "dev5";
		d.serialNo = "SN5";
		d.counterData = new CounterData();
		d.counterData.counterDate = new Date();
		d.counterData.counterValues.add(new CounterValue("MeterTotal", 1234));
		d.counterData.counterValues.add(new CounterValue("MeterTotalColor", 34));
		SupplyData s = new SupplyData();
		s.supplyName = "Toner Black";
		d.supplyData.add(s);
		DeviceData bare = new DeviceData();
		bare.deviceId = "dev6";
		// d carries counters and one supply, while bare has only an id.
		List<DeviceData> devices = List.of(d, bare);
		assertEquals(2, contract.pushDeviceData(devices));
		// Only d has a supply, so the supply push counts 1.
		assertEquals(1, contract.pushSupplyData(devices));
		assertEquals(2, contract.pushCounterData(devices));
		// Reads back everything the hub stored for S5 as JSON text.
		String data = hub("/admin/Data?systemId=S5", null);
		// the device push leaves out counters and supplies, which have their own pushes
		assertTrue(data.contains("\"deviceId\":\"dev6\"") && !data.contains("\"counterData\"") && data.contains("\"supplyName\":\"Toner Black\""), data);
		assertTrue(data.contains("{\"name\":\"MeterTotal\",\"value\":1234}") && data.contains("\"serialNo\":\"SN5\""), data);
	}
}
