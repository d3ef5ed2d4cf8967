package components.server;

import static components.server.Multipart.enc;
import static components.server.Multipart.get;
import static components.server.Multipart.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import components.server.backend.soap.SoapHandled;
import components.server.manager.StoreManager;

class AgentsTest {

	@Test
	void addAgentStopsAtLicenceAndListsStayWithoutIt() throws Exception {
		HttpClient admin = TestServer.admin();
		JsonNode add = Multipart.JSON.readTree(TestServer.post(admin, "/json/agents/addAgent?addAgentId=t3-agent", null));
		assertEquals(2, add.path("data").get(0).path("resultCode").asInt(), add.toString());
		assertFalse(get(admin, "/json/agents/agentsPaging").toString().contains("t3-agent"));
		assertTrue(get(admin, "/json/agents/getAgent?agentId=t3-agent").path("data").get(0).isNull());

		String head = "Agent id;Agent name;Customer no;Company;City;Agent MAC;Version;Managed devices;Last sync;Comment;Inactive;Warnings recipient;Supply contract;Click contract\r\n";
		JsonNode imp = upload(admin, "/json/agents/importAgents", "agents.csv", (head + "t3-agent;;;;;;;;;note;false;;false;false\r\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(imp.path("success").asBoolean(), imp.toString());
		String file = get(admin, "/json/agents/exportAgents?format=csv").path("fileName").asText();
		String csv = TestServer.get(admin, "/json/server/getFile?fileName=" + enc(file));
		assertTrue(csv.startsWith(head), csv);
		assertFalse(csv.contains("t3-agent"), csv);
		String del = TestServer.send(admin, "DELETE", "/json/agents/agentsPaging", "{\"data\":[{\"agentId\":\"t3-agent\"}]}", "application/json").body();
		assertEquals("Unknown AgentId!", Multipart.JSON.readTree(del).path("message").asText(), del);
	}

	@Test
	void importsSkipUnknownAgentsAndRefuseForeignFormats() throws Exception {
		HttpClient admin = TestServer.admin();
		String head = "Agent id;IP address;Host name;MAC address;Managed;Name;Serial no;Service id;Inventory no;Cost centre;Location;Group;Contract type;Contract no;Contingent mono;Contingent color;Threshold mono;Threshold color;Delete\r\n";
		JsonNode devices = upload(admin, "/json/agents/importDeviceList", "devices.csv",
				(head + ";10.0.0.1;;;true;;;;;;;;;;0;0;0;0;false\r\nt3-none;10.0.0.2;;;true;;;;;;;;;;0;0;0;0;false\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(2, devices.path("data").get(0).path("otherDevices").asInt(), devices.toString());
		for (String path : new String[] { "importDeviceList", "importRecipients", "importRecipientGroups", "importAgents" }) {
			JsonNode bad = upload(admin, "/json/agents/" + path, "x.csv", "A;B\r\n1;2\r\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("Invalid input format", bad.path("message").asText(), path);
		}
		String groups = TestServer.get(admin, "/json/server/getFile?fileName=" + enc(get(admin, "/json/agents/exportRecipientGroups?format=csv").path("fileName").asText()));
		assertEquals("Agent id;Company;Group id;Group name;Delete\r\n", groups);

		// an uploaded sync file of an agent this server does not know is refused
		JsonNode sync = upload(admin, "/json/agents/uploadSyncFile", "agentdata_1_t3.scd",
				Multipart.zipBytes("agentdata_1_t3.xml", "<agentSyncData><agentId>t3-sync</agentId></agentSyncData>"));
		assertFalse(sync.path("success").asBoolean());
		assertTrue(sync.path("message").asText().contains("t3-sync is not allowed"), sync.toString());
	}

	@Test
	void orderRunMarkedUnhandledAndLicensedOrUnconfiguredSyncsRefused() throws Exception {
		HttpClient admin = TestServer.admin();
		SoapHandled handled = new SoapHandled();
		handled.agentId = "t3-agent";
		handled.handledType = 1;
		handled.handledId = "4711";
		handled.updateHandledTimestamp();
		StoreManager.getInstance().persistSoapHandled(handled);
		assertTrue(StoreManager.getInstance().isSoapHandled("t3-agent", 1, "4711"));
		assertTrue(get(admin, "/json/agents/setOrderRunERPUnhandled?agentId=t3-agent&orderRunId=4711").path("success").asBoolean());
		assertFalse(StoreManager.getInstance().isSoapHandled("t3-agent", 1, "4711"));
		assertEquals("Required Parameters: orderRunId", get(admin, "/json/agents/setOrderRunERPUnhandled?agentId=t3-agent").path("message").asText());

		assertEquals("No Interface Service License found", get(admin, "/json/agents/syncInterface").path("message").asText());
		assertTrue(get(admin, "/json/agents/checkNewAgentData").path("message").asText().startsWith("Mail store not configured"));
	}
}
