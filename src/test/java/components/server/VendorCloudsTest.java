/*
 * Exercises the server's HP SDS, Kyocera KFS and Epson ERS integrations against three stub cloud
 * processes, each started on its own free local port. startClouds points each vendor config at its
 * stub, using the same credentials the stub was launched with. stopClouds writes the saved URLs
 * back and kills the processes. Each test seeds its stub through the stub's admin routes using
 * cloud(), then registers an agent with one device through loadWithDevice. It then checks the
 * admin JSON routes that match that device, deep-link to it or act on it, and deletes the agent in
 * a finally block.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.agent.handler.DeviceHandler;
import components.base.services.AgentService;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.schedulers.tasks.KFSTasks;

import extensions.epson.ers.ERSConfig;
import extensions.epson.ers.ERSDeviceNotFound;
import extensions.epson.ers.ERSHandler;
import extensions.hp.sds.SDSConfig;
import extensions.hp.sds.SDSHandler;
import extensions.kyocera.kfs.KFSConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 17: HP SDS routes, Kyocera KFS matching, deep link and task, Epson ERS status pages and deep link, against the cloud stand-ins. */
class VendorCloudsTest {
	/**
	 * Processes of the three stubs; all are destroyed in stopClouds.
	 */
	static Process sds, kfs, ers;
	/**
	 * Vendor URLs found in the config before the class runs, so that stopClouds can put them back
	 * for later test classes.
	 */
	static String sdsUrl, kfsUrl, ersUrl;
	/**
	 * admin carries the server's admin login from TestServer; plain has no credentials and only
	 * talks to the stubs and to the links the server hands back.
	 */
	static HttpClient admin, plain;

	@BeforeAll
	static void startClouds() throws Exception {
		admin = TestServer.admin();
		plain = HttpClient.newHttpClient();
		// Three separate free ports: index 0 for SDS, 1 for KFS and 2 for ERS. The same index is
		// used for the stub and for its config URL.
		int[] port = { TestServer.freePort(), TestServer.freePort(), TestServer.freePort() };
		// The extra arguments are the credentials each stub expects; the config setters below
		// repeat them so that the server's own calls authenticate.
		sds = Stub.start("SDSCloud", port[0], "t7key");
		kfs = Stub.start("KFSCloud", port[1], "t7api", "t7apipwd", "t7user", "t7pwd");
		ers = Stub.start("ERSCloud", port[2], "t7client", "t7secret");
		SDSConfig s = ConfigManager.getSDSConfig();
		// The current URL is saved before being replaced, so that stopClouds can restore it.
		sdsUrl = s.getSdsUrl();
		s.setSdsUrl("http://localhost:" + port[0]);
		s.setSdsApiKey("t7key");
		KFSConfig k = ConfigManager.getKFSConfig();
		kfsUrl = k.getKfsUrl();
		k.setKfsUrl("http://localhost:" + port[1]);
		k.setKfsApiId("t7api");
		k.setKfsApiPasswd("t7apipwd");
		k.setKfsUserId("t7user");
		k.setKfsPasswd("t7pwd");
		ERSConfig e = ConfigManager.getERSConfig();
		ersUrl = e.getErsUrl();
		e.setErsUrl("http://localhost:" + port[2]);
		e.setErsId("t7client");
		e.setErsSecret("t7secret");
	}

	@AfterAll
	static void stopClouds() {
		// Only the URLs are written back; the stub processes are killed after that.
		ConfigManager.getSDSConfig().setSdsUrl(sdsUrl);
		ConfigManager.getKFSConfig().setKfsUrl(kfsUrl);
		ConfigManager.getERSConfig().setErsUrl(ersUrl);
		sds.destroy();
		kfs.destroy();
		ers.destroy();
	}

	/**
	 * Parses the admin server's reply. The tests read its success, message and data fields, where
	 * data is an array.
	 */
	static JsonNode get(String path) throws Exception {
		return new ObjectMapper().readTree(TestServer.get(admin, path));
	}

	/** A call to a stand-in, as its data side or a customer's site makes it (POST with JSON, else GET). */
	static String cloud(String url, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		// A null body gives a GET, which is how the deep-link URLs returned by the server are
		// opened.
		if (json != null) {
			b.POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json");
		}
		return plain.send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Returns the first element of the data array as text. The deep-link routes put the vendor URL
	 * there, and the tests then fetch it with cloud.
	 */
	static String data(String path) throws Exception {
		return get(path).get("data").get(0).asText();
	}

	/** An agent as an earlier registration left it in the store, loaded with one managed device "t7-dev" of the maker. */
	static NetworkDevice loadWithDevice(Agent agent, String manufacturer, String serialNo) throws Exception {
		// The agent is persisted and the agents are reloaded, so that getAgent below finds it with
		// its handlers in place.
		StoreManager.getInstance().persistAgent(agent);
		ServerManager.getInstance().loadAgents(false, false);
		NetworkDevice d = new NetworkDevice();
		d.deviceId = "t7-dev";
		d.manufacturer = manufacturer;
		// The serial set next is what matching compares with the cloud's serials: SK1 against K1's
		// serial, T7SN and EPS7 in the other tests.
		d.printDevice = new PrintDevice(d);
		d.printDevice.serialNo = serialNo;
		((DeviceHandler) ServerManager.getInstance().getAgent(agent.agentId).getAgentHandler().getDeviceHandler()).handleFoundDevice(d, true, null);
		return d;
	}

	@Test
	void kfsMatchingDeepLinkAndTask() throws Exception {
		String k = ConfigManager.getKFSConfig().getKfsUrl();
		// Groups G1 and G3 are active and G2 is expired. The group name t7 and customer T7 are
		// shared by all three.
		cloud(k + "/admin/groups", "{\"groupId\":\"G1\",\"groupName\":\"t7\",\"customerName\":\"T7\",\"customerId\":\"C1\"}");
		cloud(k + "/admin/groups", "{\"groupId\":\"G2\",\"groupName\":\"t7\",\"customerName\":\"T7\",\"customerId\":\"C2\",\"expired\":true}");
		cloud(k + "/admin/groups", "{\"groupId\":\"G3\",\"groupName\":\"t7\",\"customerName\":\"T7\",\"customerId\":\"C3\"}");
		// Each row gives the device id, the group and the managed flag. The serial becomes "S"
		// plus the id, so K1 gets SK1, the serial the local device uses below.
		String[][] devices = { { "K1", "G1", "true" }, { "K2", "G1", "false" }, { "K3", "G2", "true" }, { "K4", "G3", "false" } };
		for (String[] d : devices) {
			cloud(k + "/admin/devices", "{\"deviceId\":\"" + d[0] + "\",\"groupId\":\"" + d[1] + "\",\"serialNumber\":\"S" + d[0]
					+ "\",\"modelName\":\"T7\",\"managed\":" + d[2] + "}");
		}
		String link = "/json/agents/kfsDeepLink?agentId=t7-kfs&deviceId=t7-dev";
		// The agent does not exist yet, so the deep link is refused as not matched.
		assertTrue(get(link).get("message").asText().contains("is not matched"));
		NetworkDevice local = loadWithDevice(new Agent("t7-kfs"), "KYOCERA", "SK1");
		String id = ConfigManager.getServerConfig().getServerId();
		// A service entry for the server's own id with service type 4, the type the KFS routes
		// use. It is added to the server's services only after the first task run.
		AgentService paid = new AgentService(id, 4, true, null, null, null);
		try {
			// pooled: the devices of G1 only (G2 is expired, G3 has no managed device); the local device matches K1 by serial
			JsonNode m = get("/json/server/matchServiceDevices?serviceType=4").get("data").get(0);
			// K1 and K2 are pooled; the local device takes K1, so 2 pooled less 1 matched leaves 1
			// unmatched.
			assertEquals(2, m.get("serviceDevices").asInt(), m.toString());
			assertEquals(1, m.get("unMatchedDevices").asInt(), m.toString());
			// The deep link is a URL on the stub, and the page it returns names the matched
			// device's serial.
			assertTrue(cloud(data(link), null).contains("SK1"));
			// the daily task matches only when the server's KFS service is booked (the test makes it paid): with the
			// local device gone, only the booked run drops the match
			((DeviceHandler) ServerManager.getInstance().getAgent("t7-kfs").getAgentHandler().getDeviceHandler()).deleteDevice(local, "t7");
			KFSConfig c = ConfigManager.getKFSConfig();
			new KFSTasks(null).runTask();
			// The run without a booked service leaves the stored mapping to K1 in place, even
			// though the local device is gone.
			assertEquals("K1", c.getKFSDeviceId("t7-kfs", "t7-dev"));
			// The paid entry is inserted and then initBookedService is called; isServiceRunning is
			// asserted to confirm the service is now running.
			ServerManager.getInstance().getAgentsServices().add(0, paid);
			ExtensionManager.getInstance().initBookedService(id, 4, false);
			assertTrue(paid.isServiceRunning());
			new KFSTasks(null).runTask();
			// Once the service is booked, the run drops the mapping because the local device no
			// longer exists.
			assertNull(c.getKFSDeviceId("t7-kfs", "t7-dev"));
		} finally {
			// The paid entry and the agent are removed even on failure, so that other test classes
			// sharing the server do not see them.
			ServerManager.getInstance().getAgentsServices().remove(paid);
			ServerManager.getInstance().deleteAgent("t7-kfs", "t7");
		}
	}

	@Test
	void sdsRoutesReachTheCustomersDevices() throws Exception {
		// Before the agent exists, the customer lookup reports that there is no SDS customer.
		assertTrue(get("/json/agents/sdsGetCustomer?agentId=t7-sds").get("message").asText().contains("No HP SDS customer"));
		loadWithDevice(new Agent("t7-sds"), "HP", "T7SN");
		try {
			// the set-up that booking SDS runs for an agent
			SDSHandler.getInstance().initDealerSDS("t7dealer", ConfigManager.getServerConfig().getServerId());
			// The Id of the returned customer is the key under which the SDS device mapping is
			// stored, and it is checked below.
			int customer = ExtensionManager.getInstance().setupAgentSDS("t7-sds", false).Id;
			assertEquals("t7-sds", get("/json/agents/sdsGetCustomer?agentId=t7-sds").get("data").get(0).get("Name").asText());
			// Of the agent's connector keys, the one with serviceType 2 is kept. If several have
			// that type, the last one wins; if none has it, key stays null.
			String key = null;
			for (JsonNode s : get("/json/agents/sdsConnectorKey?agentId=t7-sds").get("data")) {
				key = s.get("serviceType").asInt() == 2 ? s.get("connectorId").asText() : key;
			}
			// the connector at the customer's site registers with that key, and a printer
			String u = ConfigManager.getSDSConfig().getSdsUrl();
			// The connector registers with the key, and then a printer with serial T7SN is added
			// under it. The stub answers that call with the new device's Id.
			cloud(u + "/connector/register", "{\"Key\":\"" + key + "\",\"Name\":\"t7\"}");
			String dev = new ObjectMapper().readTree(cloud(u + "/connector/devices", "{\"Key\":\"" + key
					+ "\",\"SerialNumber\":\"T7SN\",\"Model\":\"T7\"}")).get("Id").asText();
			JsonNode m = get("/json/agents/matchServiceDevices?agentId=t7-sds&serviceType=2").get("data").get(0);
			assertEquals(1, m.get("matchedDevices").asInt(), m.toString());
			// Matching stores the cloud device Id under the customer Id and the local device id.
			assertEquals(dev, ConfigManager.getSDSConfig().getSDSDeviceId(customer, "t7-dev"));
			// The power cycle is forwarded to the stub, whose Result is expected to be Success.
			JsonNode op = get("/json/agents/sdsPowerCycleDevice?agentId=t7-sds&deviceId=t7-dev").get("data").get(0);
			assertEquals("Success", op.get("Result").asText(), op.toString());
			assertTrue(cloud(data("/json/agents/sdsRemoteEws?agentId=t7-sds&deviceId=t7-dev"), null).contains("T7SN"));
			// The unknown local device id t7-x has no mapping, so the route reports not matched.
			assertTrue(get("/json/agents/sdsRemoteEws?agentId=t7-sds&deviceId=t7-x").get("message").asText().contains("not matched"));
		} finally {
			ServerManager.getInstance().deleteAgent("t7-sds", "t7");
		}
	}

	@Test
	void ersStatusPageAndDeepLink() throws Exception {
		// Seeds the ERS stub with one device, serial EPS7, under customer E7.
		cloud(ConfigManager.getERSConfig().getErsUrl() + "/admin/devices", "{\"customerId\":\"E7\",\"serialNo\":\"EPS7\",\"model\":\"T7\"}");
		// what matching asks for each managed Epson device of an agent with an ERS customer: an unknown serial is refused
		ExtensionManager.getInstance();
		// EPS8 is not registered at the stub, so the status page request throws ERSDeviceNotFound.
		assertThrows(ERSDeviceNotFound.class, () -> ERSHandler.getInstance().GetDeviceStatusPageURL("E7", "EPS8"));
		String link = "/json/agents/ersDeepLink?agentId=t7-ers&deviceId=t7-dev";
		// No agent t7-ers exists yet, so the deep link fails.
		assertFalse(get(link).get("success").asBoolean());
		Agent agent = new Agent("t7-ers");
		// The customer id ties the agent to E7, which makes the agent eligible for ERS matching.
		agent.ersCustomerId = "E7";
		loadWithDevice(agent, "EPSON", "EPS7");
		try {
			JsonNode m = get("/json/server/matchServiceDevices?serviceType=6").get("data").get(0);
			// The local serial EPS7 meets the seeded device, so exactly one device is matched.
			assertEquals(1, m.get("matchedDevices").asInt(), m.toString());
			assertTrue(cloud(data(link), null).contains("EPS7"));
		} finally {
			ServerManager.getInstance().deleteAgent("t7-ers", "t7");
		}
	}
}
