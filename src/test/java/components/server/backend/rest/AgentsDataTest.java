package components.server.backend.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import components.server.TestServer;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/** The GUI's agent data routes; without a licence no agent comes into being, so they answer for none. */
class AgentsDataTest {

	@Test
	void agentDataAnswersOnlyForRegisteredAgents() throws Exception {
		HttpClient admin = TestServer.admin();
		for (String route : new String[] { "agentsData/devices", "devices/devices", "network/scanResults", "system/systemConfig", "master/customers",
				"definition/definitions", "statistics/events", "notifications/recipients" }) {
			// every agent servlet is mounted, asks for an agent and knows none
			String res = TestServer.get(admin, "/json/" + route + "?agentId=t4-gui");
			assertTrue(res.contains("\"success\":false") && res.contains("t4-gui"), route + ": " + res);
			res = TestServer.get(admin, "/json/" + route);
			assertTrue(res.contains("\"success\":false") && res.contains("gentId"), route + ": " + res);
		}
	}
}
