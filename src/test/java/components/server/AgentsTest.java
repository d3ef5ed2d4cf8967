/*
 * Drives the agent endpoints of a running server over HTTP as admin. Imports take only rows of
 * registered agents and refuse foreign CSV layouts, and exports list only registered agents.
 * Deletes and uploaded sync files naming unknown agents are refused. A handled order run can be
 * reset, and syncs without a licence or mail store are refused. Two cases register a temporary
 * agent through the managers, reload the agents, and delete it in finally whatever the outcome.
 */
package components.server;

import static components.server.Multipart.enc;
import static components.server.Multipart.get;
import static components.server.Multipart.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.core.contacts.RecipientGroup;
import components.server.agentdata.Agent;
import components.server.backend.soap.SoapHandled;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;

class AgentsTest {

	@Test
	void agentImportExportAndDeleteKeepToRegisteredAgents() throws Exception {
		HttpClient admin = TestServer.admin();
		// The header the agent import expects; the export must begin with the same header.
		String head = "Agent id;Agent name;Customer no;Company;City;Agent MAC;Version;Managed devices;Last sync;Comment;Inactive;Warnings recipient;Supply contract;Click contract\r\n";
		// The import reports success although t3-agent is not registered, yet the export below has
		// no row for it.
		JsonNode imp = upload(admin, "/json/agents/importAgents", "agents.csv", (head + "t3-agent;;;;;;;;;note;false;;false;false\r\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(imp.path("success").asBoolean(), imp.toString());
		String file = get(admin, "/json/agents/exportAgents?format=csv").path("fileName").asText();
		// The export answers with a file name only, and the file itself comes from getFile with
		// the name encoded as a query value.
		String csv = TestServer.get(admin, "/json/server/getFile?fileName=" + enc(file));
		assertTrue(csv.startsWith(head), csv);
		assertFalse(csv.contains("t3-agent"), csv);
		// Deleting an agent id the server does not know answers with an error message instead of
		// success.
		String del = TestServer.send(admin, "DELETE", "/json/agents/agentsPaging", "{\"data\":[{\"agentId\":\"t3-agent\"}]}", "application/json").body();
		assertEquals("Unknown AgentId!", Multipart.JSON.readTree(del).path("message").asText(), del);
	}

	@Test
	void importsSkipUnknownAgentsAndRefuseForeignFormats() throws Exception {
		HttpClient admin = TestServer.admin();
		String head = "Agent id;IP address;Host name;MAC address;Managed;Name;Serial no;Service id;Inventory no;Cost centre;Location;Group;Contract type;Contract no;Contingent mono;Contingent color;Threshold mono;Threshold color;Delete\r\n";
		// One row has no agent id and one names an unknown agent, and both are counted under
		// otherDevices.
		JsonNode devices = upload(admin, "/json/agents/importDeviceList", "devices.csv",
				(head + ";10.0.0.1;;;true;;;;;;;;;;0;0;0;0;false\r\nt3-none;10.0.0.2;;;true;;;;;;;;;;0;0;0;0;false\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(2, devices.path("data").get(0).path("otherDevices").asInt(), devices.toString());
		for (String path : new String[] { "importDeviceList", "importRecipients", "importRecipientGroups", "importAgents" }) {
			// A two-column file matches none of the four import layouts.
			JsonNode bad = upload(admin, "/json/agents/" + path, "x.csv", "A;B\r\n1;2\r\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("Invalid input format", bad.path("message").asText(), path);
		}
		String groups = TestServer.get(admin, "/json/server/getFile?fileName=" + enc(get(admin, "/json/agents/exportRecipientGroups?format=csv").path("fileName").asText()));
		// The group export holds only its header row.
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
		// Marks order run 4711 of type 1 as handled for t3-agent, so the endpoint below has a mark
		// to reset.
		handled.updateHandledTimestamp();
		StoreManager.getInstance().persistSoapHandled(handled);
		assertTrue(StoreManager.getInstance().isSoapHandled("t3-agent", 1, "4711"));
		assertTrue(get(admin, "/json/agents/setOrderRunERPUnhandled?agentId=t3-agent&orderRunId=4711").path("success").asBoolean());
		assertFalse(StoreManager.getInstance().isSoapHandled("t3-agent", 1, "4711"));
		// Without orderRunId the endpoint names the missing parameter.
		assertEquals("Required Parameters: orderRunId", get(admin, "/json/agents/setOrderRunERPUnhandled?agentId=t3-agent").path("message").asText());

		assertEquals("No Interface Service License found", get(admin, "/json/agents/syncInterface").path("message").asText());
		assertTrue(get(admin, "/json/agents/checkNewAgentData").path("message").asText().startsWith("Mail store not configured"));
	}

	/** Job 10: the recipient export joins a recipient's groups with ";"; importing that file gives the same groups again. */
	@Test
	void recipientGroupsSurviveExportAndImport() throws Exception {
		HttpClient admin = TestServer.admin();
		StoreManager.getInstance().persistAgent(new Agent("t16-rcp"));
		// Reload so the server manager sees the agent just stored.
		ServerManager.getInstance().loadAgents(false, false);
		try {
			// The Groups cell is quoted because its joined value contains the separator.
			byte[] csv = ("Agent id;Contact id;Contact type;Company;Name 1;Name 2;Mail;Groups;Tickets;Supplies orders;Supplies notifications;Counter notifications;Delete\r\n"
					+ "t16-rcp;;Other;;Buyer;;buyer@t16.test;\"Purchasing;Service\";true;true;true;true;false\r\n").getBytes(StandardCharsets.UTF_8);
			// The second round imports the file the first export produced, and csv ends up holding
			// the second export.
			for (int i = 0; i < 2; i++) {
				assertTrue(upload(admin, "/json/agents/importRecipients", "recipients.csv", csv).path("success").asBoolean());
				csv = Multipart.download(admin, get(admin, "/json/agents/exportRecipients?format=csv").path("fileName").asText());
			}
			assertTrue(new String(csv, StandardCharsets.UTF_8).contains("buyer@t16.test;\"Purchasing;Service\""), new String(csv, StandardCharsets.UTF_8));
			List<String> groups = new ArrayList<>();
			// The contact handler must hold exactly these two groups in this order, so repeated
			// imports neither doubled nor lost them.
			for (RecipientGroup g : ServerManager.getInstance().getAgent("t16-rcp").getAgentHandler().getContactHandler().getRecipientGroups()) {
				groups.add(g.groupName);
			}
			assertEquals(List.of("Purchasing", "Service"), groups);
		} finally {
			ServerManager.getInstance().deleteAgent("t16-rcp", "t16");
		}
	}

	/** Job 10: an agent record as getAgent returns it, edited in the grid and put back, is saved and read back. */
	@Test
	void agentGridEditIsSavedAndReadBack() throws Exception {
		HttpClient admin = TestServer.admin();
		StoreManager.getInstance().persistAgent(new Agent("t16-edit"));
		ServerManager.getInstance().loadAgents(false, false);
		try {
			// getAgent returns the record as the first element of data; it is edited in place and
			// sent back as a one-item data array.
			ObjectNode agent = (ObjectNode) get(admin, "/json/agents/getAgent?agentId=t16-edit").path("data").get(0);
			agent.put("agentComment", "t16 edited");
			String res = TestServer.send(admin, "PUT", "/json/agents/agentsPaging", "{\"data\":[" + agent + "]}", "application/json").body();
			assertTrue(res.contains("\"success\":true"), res);
			// Reload from the store before reading back, so the value returned is the saved one.
			ServerManager.getInstance().loadAgents(false, false);
			assertEquals("t16 edited", get(admin, "/json/agents/getAgent?agentId=t16-edit").path("data").get(0).path("agentComment").asText());
		} finally {
			ServerManager.getInstance().deleteAgent("t16-edit", "t16");
		}
	}
}
