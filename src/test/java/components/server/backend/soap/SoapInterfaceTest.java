/*
 * Drives the SOAP endpoints /soap/internal and /soap/success over raw HTTP with Basic
 * authentication. soapLogin adds a login flagged useSoapService to the dealer's client through the
 * GUI's client route. dropLogin deletes that login and checks that the endpoint then refuses it
 * with 401. call builds either a GET for the WSDL or a POST with an envelope wrapping one
 * operation element. With no interface licence present, the tests expect licence faults, 401 for
 * unknown, wrong or non-SOAP logins, and answers from operations that skip the interface check.
 */
package components.server.backend.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.base.log.LogManager;
import components.server.TestServer;
import components.server.backend.soap.fault.ServiceFault;
import components.server.manager.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SOAP /soap/internal and /soap/success as an ERP client calls them, without an interface licence. */
class SoapInterfaceTest {
	/**
	 * Credentials of the SOAP-only login that the class adds and later removes.
	 */
	static final String USER = "t5soap", PWD = "t5-Soap!1";

	/** A login with the SOAP flag, added to the dealer's client as the GUI does. */
	@BeforeAll
	static void soapLogin() throws Exception {
		HttpClient admin = TestServer.admin();
		ObjectMapper m = new ObjectMapper();
		// The whole client reply is read, the new login is appended to the logins array of its
		// first data entry, and the reply is PUT back unchanged otherwise.
		ObjectNode res = (ObjectNode) m.readTree(TestServer.get(admin, "/json/server/contacts/client"));
		ObjectNode client = (ObjectNode) res.path("data").get(0);
		client.withArray("logins").addObject().put("userLogin", USER).put("userPassword", PWD).put("useSoapService", true);
		String answer = TestServer.send(admin, "PUT", "/json/server/contacts/client", m.writeValueAsString(res), "application/json").body();
		// The reply must report success and echo the new login name.
		assertTrue(answer.contains("\"success\":true") && answer.contains(USER), answer);
		// the edit keeps the admin's password
		TestServer.admin();
	}

	@AfterAll
	static void dropLogin() throws Exception {
		HttpClient admin = TestServer.admin();
		// The client is read back, and every login named USER is deleted, each one sent wrapped in
		// a data array.
		for (JsonNode l : new ObjectMapper().readTree(TestServer.get(admin, "/json/server/contacts/client")).path("data").get(0).path("logins")) {
			if (USER.equals(l.path("userLogin").asText())) {
				TestServer.send(admin, "DELETE", "/json/server/contacts/logins", "{\"data\":[" + l + "]}", "application/json");
			}
		}
		// After the delete, the same credentials must get 401.
		assertEquals(401, call("/soap/internal?wsdl", USER, PWD, null, null).statusCode());
	}

	/**
	 * A null user sends no Authorization header; a null op sends a GET and ignores body.
	 */
	static HttpResponse<String> call(String path, String user, String pwd, String op, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + path));
		if (user != null) {
			// The header value is Basic followed by the base64 of "user:pwd" in UTF-8.
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
		}
		if (op == null) {
			b.GET();
		} else {
			// The body is inserted verbatim inside the op element, so callers supply the
			// already-namespaced child elements. SOAPAction is sent as an empty quoted string.
			b.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(
					"<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"http://soapvendor.example/\"><e:Body><s:" + op
							+ ">" + body + "</s:" + op + "></e:Body></e:Envelope>"));
		}
		// A new client per call holds no session, so each request is judged only by its own
		// header.
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void soapLoginGetsWsdlAndLicenceFault() throws Exception {
		HttpResponse<String> wsdl = call("/soap/internal?wsdl", USER, PWD, null, null);
		assertEquals(200, wsdl.statusCode());
		// The WSDL must list both getAgentDevices and checkSoapClientLicense.
		assertTrue(wsdl.body().contains("name=\"getAgentDevices\"") && wsdl.body().contains("checkSoapClientLicense"), wsdl.body());
		// the call is logged with the SOAP user before the check
		Logger log = LogManager.logger.getLogInterface();
		// The old level is saved so that the finally block can restore it together with removing
		// the handler.
		Level level = log.getLevel();
		List<String> lines = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				lines.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// FINE is needed for the call log line to reach the handler.
		log.setLevel(Level.FINE);
		log.addHandler(h);
		try {
			for (String path : new String[] { "/soap/internal", "/soap/success" }) {
				HttpResponse<String> r = call(path, USER, PWD, "getAgent", "<a:agentId xmlns:a=\"http://agentservice.example/\">t5agent</a:agentId>");
				assertEquals(500, r.statusCode(), path);
				// Both endpoints answer with the same licence fault, code 1000, both in the
				// message and in faultcode.
				assertTrue(r.body().contains("1000 - No Soap Interface License found") && r.body().contains("<faultcode>1000</faultcode>"), r.body());
			}
		} finally {
			log.removeHandler(h);
			log.setLevel(level);
		}
		// The first message names the operation, the agent id with an empty second argument, and
		// the user. The two requests leave exactly two messages.
		assertEquals(List.of("SOAP getAgent(t5agent, ) by " + USER), lines.subList(0, 1));
		assertEquals(2, lines.size());
	}

	@Test
	void faultsPastTheLicenceCheckGoToTheInterfaceLog() throws Exception {
		// Makes sure the server is running, so the system config's log path is set before it is
		// read.
		TestServer.start();
		// what the SOAP methods do with a fault past the licence check, which this server has no licence to pass
		SoapErrorHandler.handleException(new ServiceFault("100", "Agent not found", "Unknown AgentId: t5none"));
		// The fault's detail text must appear in interface.log.0 in the log folder.
		assertTrue(Files.readString(Path.of(ConfigManager.getSystemConfig().getLogFilesPath(), "interface.log.0")).contains("Unknown AgentId: t5none"));
	}

	@Test
	void basicAuthRefusesUnknownWrongAndNonSoapLogins() throws Exception {
		// The three requests lack a header, use a wrong password, and use an unknown user.
		assertEquals(401, call("/soap/internal?wsdl", null, null, null, null).statusCode());
		assertEquals(401, call("/soap/internal", USER, "wrong", "getClient", "").statusCode());
		assertEquals(401, call("/soap/success?wsdl", "nobody", PWD, null, null).statusCode());
		// the admin may use the GUI but not SOAP
		assertEquals(401, call("/soap/success?wsdl", "admin", "simple", null, null).statusCode());
		// and the SOAP login not the GUI
		assertThrows(IllegalStateException.class, () -> TestServer.client(USER, PWD));
	}

	@Test
	void callsWithoutInterfaceCheck() throws Exception {
		// This operation raises its own client licence fault instead of the interface licence
		// fault 1000.
		HttpResponse<String> r = call("/soap/internal", USER, PWD, "checkSoapClientLicense", "");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("No Soap Client License found"), r.body());
		// an unknown session is left alone
		r = call("/soap/success", USER, PWD, "authenticateSession", "<s:authString>nosession;pwd</s:authString>");
		// A session id that matches nothing still gets a normal 200 response.
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("authenticateSessionResponse"), r.body());
	}
}
