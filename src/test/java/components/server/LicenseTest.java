/*
 * Drives the server's licence routes through an admin HTTP session and checks only refusals: bad
 * keys sent to addLicenseKey, an agent added without a licence, and an agent flat key that does
 * not decode. Each test reads state first and compares it afterwards, so a refusal must leave the
 * licence list, the agent count and the registration config as they were. The expected values come
 * from TestServer, ConfigManager and ContactManager in the same process as the server.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;

import java.net.http.HttpClient;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: licences over /json/server; no key is made here, only refusals are checked. */
class LicenseTest {
	/**
	 * Shared mapper; every answer is read as a JsonNode tree, not bound to classes.
	 */
	static final ObjectMapper M = new ObjectMapper();

	/**
	 * Prefixes the route, so "/licenses" becomes GET /json/server/licenses, and parses the body as
	 * JSON.
	 */
	static JsonNode get(HttpClient c, String path) throws Exception {
		return M.readTree(TestServer.get(c, "/json/server" + path));
	}

	@Test
	void invalidKeysAreRefusedAndTheLicenceStateStays() throws Exception {
		HttpClient admin = TestServer.admin();
		// The data array kept as a string, so the check after the refusals compares it exactly.
		String licences = get(admin, "/licenses").get("data").toString();
		// Each key must get success false and the same message; passing the key as the assertion
		// message names the one that failed.
		for (String key : List.of("garbage", "99999-99999-99999-99999-999999", "00000-12345-00001-00100-123456", "50000-00001-00000-00100-123456")) {
			JsonNode r = get(admin, "/addLicenseKey?licenseKey=" + key);
			assertFalse(r.get("success").asBoolean(), key);
			assertEquals("Invalid License Key", r.get("message").asText(), key);
		}
		assertEquals(licences, get(admin, "/licenses").get("data").toString());
		JsonNode info = get(admin, "/serverInfo").at("/data/0");
		assertEquals(ConfigManager.getServerConfig().getServerId(), info.get("serverId").asText());
		// With no valid licence both flags must agree: serverLicenses/invalid true and
		// licenseInfo/licenseValid false.
		assertTrue(info.at("/serverLicenses/invalid").asBoolean() && !info.at("/licenseInfo/licenseValid").asBoolean());
		assertTrue(TestServer.get(admin, "/json/backend/login").contains("\"isLicenseInvalid\":true"));
		String xml = TestServer.get(admin, "/json/server/serverAccounting");
		// The accounting answer is XML; it must carry the agent count from serverInfo and the
		// client's company as dealerName.
		assertTrue(xml.contains("<agents>" + info.get("agents").asInt() + "</agents>"), xml);
		assertTrue(xml.contains("<dealerName>" + ContactManager.getInstance().getClient().company + "</dealerName>"), xml);
	}

	@Test
	void unlicensedAgentIsRefusedAndCountedMissing() throws Exception {
		HttpClient admin = TestServer.admin();
		JsonNode before = get(admin, "/serverInfo").at("/data/0");
		String body = TestServer.post(admin, "/json/agents/addAgent?addAgentId=t2-unlicensed", "");
		// The refusal shows as resultCode 2 in the first data item; the body is printed on
		// failure.
		assertEquals(2, M.readTree(body).at("/data/0/resultCode").asInt(), body);
		JsonNode after = get(admin, "/serverInfo").at("/data/0");
		assertEquals(before.get("agents"), after.get("agents"));
		// The refused agent is not counted in agents but raises missingLicenses by one, e.g. 0
		// before gives 1 after.
		assertEquals(before.get("missingLicenses").asInt() + 1, after.get("missingLicenses").asInt());
		assertFalse(get(admin, "/enums/userAgents").toString().contains("t2-unlicensed"));
	}

	@Test
	void agentFlatKeyThatDoesNotDecodeIsRefused() throws Exception {
		HttpClient admin = TestServer.admin();
		ObjectNode reg = (ObjectNode) get(admin, "/system/registrationConfig").at("/data/0");
		// flatKey is removed so that only the agent flat key is submitted.
		reg.put("agentFlatKey", "12345-12345-12345-12345-123456").remove("flatKey");
		String body = TestServer.send(admin, "PUT", "/json/server/system/registrationConfig", "{\"data\":[" + reg + "]}", "application/json").body();
		assertEquals("Invalid License Key", M.readTree(body).get("message").asText(), body);
		// Nothing was saved: still no flat key, and the agent flat key does not start with the
		// submitted digits.
		assertNull(ConfigManager.getRegistrationConfig().getFlatKey());
		assertFalse(ConfigManager.getRegistrationConfig().getAgentFlatKey().startsWith("12345"));
	}
}
