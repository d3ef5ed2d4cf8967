/*
 * Checks vendor service booking and matching through the admin JSON routes. The key update URL is
 * aimed at an UpdateServer stub process, started on a free port with a fresh temp directory.
 * startBilling saves and replaces that URL; stopBilling restores it and kills the process. The
 * tests cover a booking the billing leaves unpaid, replies to missing parameters and missing
 * customers, and a widget service whose setup stops at the dealer number or at the unreachable
 * message broker. book writes the client's contact number before calling initBookedService, so
 * each call sees the dealer number it was given.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.services.AgentService;
import components.core.contacts.Client;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;

import java.net.http.HttpClient;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: booking vendor services against the billing stand-in (unpaid), booked services, matching, AMQ widget data. */
class VendorServicesTest {
	static Process billing;
	/**
	 * The key update URL in force before the class, restored in stopBilling.
	 */
	static String keyUrl;
	static HttpClient admin;

	@BeforeAll
	static void startBilling() throws Exception {
		admin = TestServer.admin();
		int port = TestServer.freePort();
		// The stub is started with a new temporary directory as its argument.
		billing = Stub.start("UpdateServer", port, Files.createTempDirectory("t7pkg").toString());
		keyUrl = ConfigManager.getUpdateConfig().getKeyUpdateUrl();
		// Booking reaches the billing through this key update path on the stub.
		ConfigManager.getUpdateConfig().setKeyUpdateUrl("http://localhost:" + port + "/update/key");
	}

	@AfterAll
	static void stopBilling() {
		ConfigManager.getUpdateConfig().setKeyUpdateUrl(keyUrl);
		billing.destroy();
	}

	static JsonNode get(String path) throws Exception {
		return new ObjectMapper().readTree(TestServer.get(admin, path));
	}

	@Test
	void unpaidBookingLeavesServiceOff() throws Exception {
		// bookingType 1 books service type 4. The route reports success even though the billing
		// leaves the service unpaid.
		JsonNode r = get("/json/server/serviceBooking?serviceType=4&bookingType=1");
		assertTrue(r.get("success").asBoolean(), r.toString());
		// The first server service is expected to be type 4. It is neither enabled nor running,
		// which shows the booking stayed unpaid.
		JsonNode kfs = get("/json/server/serverServices").get("data").get(0);
		assertEquals(4, kfs.get("serviceType").asInt(), kfs.toString());
		assertFalse(kfs.get("serviceEnabled").asBoolean());
		assertFalse(kfs.get("serviceRunning").asBoolean());
		// cancelling what was never booked is refused by the billing (220)
		r = get("/json/server/serviceBooking?serviceType=4&bookingType=0");
		assertFalse(r.get("success").asBoolean(), r.toString());
		assertTrue(r.get("message").asText().contains("not subscribed"), r.toString());
	}

	@Test
	void bookingAndMatchingCheckTheirParameters() throws Exception {
		JsonNode r = get("/json/agents/serviceBooking?agentId=t7-none&serviceType=1");
		// The agent route lacks bookingType, and the reply names exactly that missing parameter.
		assertEquals("Required Parameters: bookingType", r.get("message").asText(), r.toString());
		r = get("/json/server/matchServiceDevices");
		assertEquals("Required Parameters: serviceType", r.get("message").asText(), r.toString());
		// HP SDS needs the customer of the server's id, which no booking has made
		r = get("/json/server/matchServiceDevices?serviceType=2");
		assertFalse(r.get("success").asBoolean(), r.toString());
		assertTrue(r.toString().contains("Unknown customer"), r.toString());
		// Epson ERS matches only agents with an ERS customer: none here
		r = get("/json/server/matchServiceDevices?serviceType=6").get("data").get(0);
		// A sum of zero means no devices were counted as either matched or unmatched.
		assertEquals(0, r.get("matchedDevices").asInt() + r.get("unMatchedDevices").asInt(), r.toString());
	}

	@Test
	void widgetServiceNeedsABroker() throws Exception {
		// a widget service the test made paid is set up on the broker, which does not run here
		String id = ConfigManager.getServerConfig().getServerId();
		// A paid widget entry, service type 1, for the server's own id, so that initBookedService
		// goes on to the broker setup.
		AgentService paid = new AgentService(id, 1, true, null, null, null);
		Client client = ContactManager.getInstance().getClient();
		// The real contact number is saved first, because book overwrites it; it is restored in
		// finally.
		String dealerNo = client.contactNo;
		ServerManager.getInstance().getAgentsServices().add(paid);
		try {
			// With an empty dealer number, setup stops before any broker connection is tried.
			assertEquals("DealerNo not set. Skipping Rabbit MQ Setup.", assertThrows(Exception.class, () -> book(id, "")).getMessage());
			// With a dealer number set, setup tries the broker at localhost and fails to connect.
			assertEquals("Unable to Connect to RabbitMQ Server: localhost", assertThrows(Exception.class, () -> book(id, "t7")).getMessage());
		} finally {
			client.contactNo = dealerNo;
			ServerManager.getInstance().getAgentsServices().remove(paid);
		}
	}

	static void book(String id, String dealerNo) throws Exception {
		ContactManager.getInstance().getClient().contactNo = dealerNo;
		ExtensionManager.getInstance().initBookedService(id, 1, true);
	}
}
