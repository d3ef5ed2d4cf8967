package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

class StartAndLoginTest {

	@Test
	void startServesLoginAndGuardsData() throws Exception {
		HttpClient anonymous = TestServer.client(null, null);
		assertEquals(401, TestServer.send(anonymous, "GET", "/json/server/getServerInfo", null, null).statusCode());
		assertTrue(TestServer.get(anonymous, "/login/").contains("j_security_check"));
	}

	@Test
	void adminLogsInWithDigest() throws Exception {
		HttpClient admin = TestServer.admin();
		String login = TestServer.get(admin, "/json/backend/login");
		assertTrue(login.contains("\"userLogin\":\"admin\""), login);
		assertThrows(IllegalStateException.class, () -> TestServer.client("admin", "wrong"));
	}
}
