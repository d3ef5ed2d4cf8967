/*
 * Checks the settings routes below /json/server through an admin session: each config written back
 * unchanged must read back the same apart from stamps, secrets go out as a mask that keeps the
 * stored value when sent back, a new store password reopens the store, enum lists and unknown
 * routes answer as expected, and the client's logins can be added, given a password and deleted.
 * The get, send and config helpers wrap every request in the {"data":[...]} form the server
 * expects. Each test that changes a setting writes the old value back in a finally block, because
 * the server and its config folder are shared with the other test classes.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.core.contacts.Client;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.StoreManager;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 3: the server settings, enum lists, the dealer's client record and its logins over /json/server. */
class ServerSettingsTest {
	/**
	 * Every answer is read as a JsonNode tree.
	 */
	static final ObjectMapper M = new ObjectMapper();
	/**
	 * What the server sends in place of a stored secret; sending it back must leave the stored
	 * secret unchanged.
	 */
	static final String MASK = "############";
	/**
	 * A fresh admin session before each test, set in login.
	 */
	HttpClient admin;

	@BeforeEach
	void login() throws Exception {
		admin = TestServer.admin();
	}

	JsonNode get(String path) throws Exception {
		return M.readTree(TestServer.get(admin, "/json/server" + path));
	}

	/**
	 * Wraps the single item as {"data":[item]}, sends it with the given method and parses the
	 * answer.
	 */
	JsonNode send(String method, String path, JsonNode item) throws Exception {
		return M.readTree(TestServer.send(admin, method, "/json/server" + path, "{\"data\":[" + item + "]}", "application/json").body());
	}

	/**
	 * First data item of a /system route as an editable ObjectNode, ready to be sent back.
	 */
	ObjectNode config(String name) throws Exception {
		return (ObjectNode) get("/system/" + name).at("/data/0");
	}

	@Test
	void settingsAreReadAndWrittenToTheConfigFolder() throws Exception {
		// For each config: read, write back unchanged, read again; every field but the stamps must
		// survive the round trip.
		for (String c : List.of("systemConfig", "smtpConfig", "databaseConfig", "dataStoreConfigs", "networkConfig", "syncConfig",
				"registrationConfig", "updateConfig", "backupConfig", "kfsConfig", "ersConfig")) {
			ObjectNode before = config(c);
			assertTrue(send("PUT", "/system/" + c, before).get("success").asBoolean(), c);
			ObjectNode after = config(c);
			List<String> stamps = List.of("lastUpdate", "recordTimestamp", "systemId"); // systemId: set from the server id at start only
			// Drops the stamp fields from both copies, since they may differ after a write.
			before.remove(stamps);
			after.remove(stamps);
			assertEquals(before, after, c);
		}
		ObjectNode smtp = config("smtpConfig");
		String old = smtp.get("senderName").asText();
		try {
			smtp.put("senderName", "T2 Sender");
			assertEquals("T2 Sender", send("PUT", "/system/smtpConfig", smtp).at("/data/0/senderName").asText());
			assertEquals("T2 Sender", config("smtpConfig").get("senderName").asText());
			// The change must also be written to config/SmtpConfig.xml in the test data folder.
			assertTrue(Files.readString(TestServer.dataDir.resolve("config/SmtpConfig.xml")).contains("T2 Sender"));
		} finally {
			// The old sender name goes back even when an assertion above failed.
			send("PUT", "/system/smtpConfig", smtp.put("senderName", old));
		}
	}

	@Test
	void secretsGoOutMaskedAndTheMaskKeepsTheStoredOne() throws Exception {
		ObjectNode smtp = config("smtpConfig"), kfs = config("kfsConfig"), sync = config("syncConfig");
		// The stored secrets, read from ConfigManager so the finally block can restore them.
		String smtpPwd = ConfigManager.getSmtpConfig().getSmtpPasswd(), kfsPwd = ConfigManager.getKFSConfig().getKfsApiPasswd();
		String storePwd = ConfigManager.getSyncConfig().getMailStoreConfig().getMailStorePasswd();
		try {
			// A new password is taken, but the answer shows only the mask.
			assertEquals(MASK, send("PUT", "/system/smtpConfig", smtp.put("smtpPasswd", "t2-smtp")).at("/data/0/smtpPasswd").asText());
			// Sending the mask back must keep t2-smtp, as the next line checks.
			send("PUT", "/system/smtpConfig", smtp.put("smtpPasswd", MASK));
			assertEquals("t2-smtp", ConfigManager.getSmtpConfig().getSmtpPasswd());
			assertEquals(MASK, send("PUT", "/system/kfsConfig", kfs.put("kfsApiPasswd", "t2-kfs")).at("/data/0/kfsApiPasswd").asText());
			send("PUT", "/system/kfsConfig", kfs.put("kfsApiPasswd", MASK));
			assertEquals("t2-kfs", ConfigManager.getKFSConfig().getKfsApiPasswd());
			((ObjectNode) sync.get("mailStoreConfig")).put("mailStorePasswd", "t2-store");
			send("PUT", "/system/syncConfig", sync);
			((ObjectNode) sync.get("mailStoreConfig")).put("mailStorePasswd", MASK);
			assertEquals(MASK, send("PUT", "/system/syncConfig", sync).at("/data/0/mailStoreConfig/mailStorePasswd").asText());
			assertEquals("t2-store", ConfigManager.getSyncConfig().getMailStoreConfig().getMailStorePasswd());
		} finally {
			send("PUT", "/system/smtpConfig", smtp.put("smtpPasswd", smtpPwd));
			send("PUT", "/system/kfsConfig", kfs.put("kfsApiPasswd", kfsPwd));
			((ObjectNode) sync.get("mailStoreConfig")).put("mailStorePasswd", storePwd);
			send("PUT", "/system/syncConfig", sync);
		}
	}

	@Test
	void storeConfigChangeReopensTheStoreUnderTheNewPassword() throws Exception {
		ObjectNode ds = config("dataStoreConfigs");
		String dbPwd = ConfigManager.getDatabaseConfig().getStoreConfig().password;
		// Unchanged configs give a null nestedMessage, meaning no reload is asked for.
		assertTrue(send("PUT", "/system/databaseConfig", config("databaseConfig")).get("nestedMessage").isNull());
		assertTrue(send("PUT", "/system/dataStoreConfigs", ds).get("nestedMessage").isNull());
		try {
			// A changed store password makes the server answer "#reload" and reopen the store
			// under it.
			JsonNode r = send("PUT", "/system/dataStoreConfigs", ds.deepCopy().put("password", "t2-db"));
			assertEquals("#reload", r.get("nestedMessage").asText());
			assertEquals(MASK, r.at("/data/0/password").asText());
			// The mask sent back asks for no reload and keeps t2-db as the stored password.
			r = send("PUT", "/system/dataStoreConfigs", ds.deepCopy().put("password", MASK));
			assertTrue(r.get("nestedMessage").isNull() && r.at("/data/0/password").asText().equals(MASK), r.toString());
			assertEquals("t2-db", ConfigManager.getDatabaseConfig().getStoreConfig().password);
			// Loading the client from the reopened store proves it opens and holds the same
			// contactId.
			Client stored = new Client();
			StoreManager.getInstance().loadClient(stored);
			assertEquals(ContactManager.getInstance().getClient().contactId, stored.contactId);
		} finally {
			send("PUT", "/system/dataStoreConfigs", ds.put("password", dbPwd));
		}
	}

	@Test
	void enumListsAndUnknownRoutes() throws Exception {
		// The values of backupIntervals must be exactly 0 to 3; spaces are stripped from the
		// list's text first.
		assertEquals("[0,1,2,3]", get("/enums/backupIntervals").findValuesAsText("value").toString().replace(" ", ""));
		assertEquals(0, get("/enums/databaseTypes").at("/data/0/value").asInt());
		for (String e : List.of("smtpTransports", "loginTypes", "mailStoreTypes", "intervalUnits")) {
			assertTrue(get("/enums/" + e).get("data").size() > 1, e);
		}
		assertTrue(get("/enums/userAgents").get("success").asBoolean());
		// Each unknown route must fail with a message that names the path.
		for (String bad : List.of("/enums/nope", "/system/nope", "/contacts/nope", "/nope")) {
			JsonNode r = get(bad);
			assertFalse(r.get("success").asBoolean(), bad);
			assertTrue(r.get("message").asText().contains("/nope"), bad);
		}
	}

	@Test
	void clientRecordAndItsLoginsAddChangePasswordDelete() throws Exception {
		ObjectNode client = (ObjectNode) get("/contacts/client").at("/data/0");
		String company = client.get("company").asText();
		client.put("company", "T2 Dealer");
		// The new login is sent without a userId; its userId is read back from the client below.
		client.withArray("logins").addObject().put("userLogin", "t2user").put("monitorDevices", true);
		try {
			JsonNode saved = send("PUT", "/contacts/client", client).at("/data/0");
			assertEquals("T2 Dealer", saved.get("company").asText());
			String userId = null;
			for (JsonNode l : get("/contacts/client").at("/data/0/logins")) {
				// No password is ever sent out: each login's userPassword is empty.
				assertEquals("", l.get("userPassword").asText());
				if (l.get("userLogin").asText().equals("t2user"))
					userId = l.get("userId").asText();
			}
			// changePwd with a value succeeds, and without a value it must fail.
			assertTrue(get("/contacts/changePwd?userId=" + userId + "&value=t2pwd").get("success").asBoolean());
			assertFalse(get("/contacts/changePwd?userId=" + userId).get("success").asBoolean());
			ObjectNode edited = (ObjectNode) get("/contacts/client").at("/data/0");
			for (JsonNode l : edited.get("logins"))
				if (l.get("userLogin").asText().equals("t2user"))
					((ObjectNode) l).put("viewStatistics", true);
			send("PUT", "/contacts/client", edited);
			// Logging in as t2user proves the new password works.
			TestServer.client("t2user", "t2pwd");
			Client stored = new Client();
			StoreManager.getInstance().loadClient(stored);
			assertEquals("T2 Dealer", stored.company);
			// The store gives back the password as set, and both flags set over the two saves.
			assertEquals("t2pwd", stored.logins.getByLogin("t2user").userPassword);
			assertTrue(stored.logins.getByLogin("t2user").monitorDevices && stored.logins.getByLogin("t2user").viewStatistics);
			TestServer.admin();
			// The admin login from the saved record; deleting it must be refused.
			JsonNode adminLogin = saved.get("logins").findParents("userLogin").stream().filter(l -> l.get("userLogin").asText().equals("admin")).findFirst().get();
			assertFalse(send("DELETE", "/contacts/logins", adminLogin).get("success").asBoolean());
			// A login can be deleted by userId alone.
			assertTrue(send("DELETE", "/contacts/logins", M.createObjectNode().put("userId", userId)).get("success").asBoolean());
			assertFalse(get("/contacts/client").toString().contains("t2user"));
			StoreManager.getInstance().loadClient(stored = new Client());
			assertEquals(null, stored.logins.getByLogin("t2user"));
		} finally {
			// Rereads the client so the restore keeps the deleted login out and resets only the
			// company.
			ObjectNode now = (ObjectNode) get("/contacts/client").at("/data/0");
			send("PUT", "/contacts/client", now.put("company", company));
		}
	}
}
