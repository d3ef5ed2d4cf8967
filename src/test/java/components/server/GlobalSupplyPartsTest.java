/*
 * Exercises the global supply parts list through /json/server using the Multipart helpers. A
 * semicolon-separated file with the HEAD columns is imported, then read back paged, sorted and
 * filtered. Rows are changed by PUT, exported as CSV and Excel and re-imported, then cleaned and
 * deleted. Filters and sorts travel as URL-encoded JSON arrays of property/value or
 * property/direction objects. The second test ends with the whole list empty.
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
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class GlobalSupplyPartsTest {
	/**
	 * Twelve columns with CRLF line ends. A CSV export must start with exactly this line.
	 */
	static final String HEAD = "Manufacturer;Model;Supply description;Supply type;Color;Max level;Part no;Part description;Pages reach;Pages coverage;Order;Query\r\n";

	/**
	 * Prepends the header to the given rows and uploads them as parts.csv.
	 */
	static JsonNode importList(HttpClient admin, String lines) throws Exception {
		return upload(admin, "/json/server/importGlobalSuppliesList", "parts.csv", (HEAD + lines).getBytes(StandardCharsets.UTF_8));
	}

	static JsonNode parts(HttpClient admin, String model) throws Exception {
		return get(admin, "/json/server/globalParts?filter=" + enc("[{\"property\":\"model\",\"value\":\"" + model + "\"}]"));
	}

	@Test
	void importListUpdateFilterAndExport() throws Exception {
		HttpClient admin = TestServer.admin();
		// The second row has a colour the list does not know and an empty part number, and it is
		// still accepted.
		assertTrue(importList(admin, "T3Maker;T3-100;T3 black toner;toner;black;100;P-1;Black;5000;5;true;false\r\nT3Maker;T3-101;T3 drum;drum;unknownColor;0;;;0;5;false;false\r\n").path("success").asBoolean());
		// limit 1 returns one row, but total still counts both matches. The lower-case
		// manufacturer filter matches T3Maker, and sorting by model descending puts T3-101 first.
		JsonNode page = get(admin, "/json/server/globalPartsPaging?start=0&limit=1&sort=" + enc("[{\"property\":\"model\",\"direction\":\"DESC\"}]")
				+ "&filter=" + enc("[{\"property\":\"manufacturer\",\"value\":\"t3maker\"}]"));
		assertEquals(2, page.path("total").asInt(), page.toString());
		assertEquals("T3-101", page.path("data").get(0).path("model").asText());
		JsonNode list = parts(admin, "T3-100");
		assertEquals(1, list.path("total").asInt(), list.toString());
		ObjectNode part = (ObjectNode) list.path("data").get(0);
		// The text values toner and black are stored as 1, and the Order column true becomes
		// orderSupply.
		assertEquals(1, part.path("tonerType").asInt());
		assertEquals(1, part.path("tonerColor").asInt());
		assertTrue(part.path("orderSupply").asBoolean());

		// The node that was read is edited and sent back in a data array. The row is then read
		// again to confirm the change.
		part.put("supplyPartNo", "P-1b").put("supplyPagesReach", 6000);
		String put = TestServer.send(admin, "PUT", "/json/server/globalParts", "{\"data\":[" + part + "]}", "application/json").body();
		assertTrue(put.contains("\"success\":true"), put);
		JsonNode updated = parts(admin, "T3-100").path("data").get(0);
		assertEquals("P-1b", updated.path("supplyPartNo").asText());
		assertEquals(6000, updated.path("supplyPagesReach").asInt());

		// Manufacturers are listed in upper case.
		assertTrue(get(admin, "/json/server/getManufacturersSupplyFilter").toString().contains("\"T3MAKER\""));
		// The model list starts with an empty entry, followed by the models in ascending order.
		assertEquals(List.of("", "T3-100", "T3-101"), get(admin, "/json/server/getModelsSupplyFilter?manufacturer=T3MAKER").path("data").findValuesAsText("value"));

		// The export answers with a file name, and getFile returns the text of that file.
		String file = get(admin, "/json/server/exportGlobalSuppliesList?format=csv").path("fileName").asText();
		String csv = TestServer.get(admin, "/json/server/getFile?fileName=" + enc(file));
		assertTrue(csv.startsWith(HEAD), csv);
		// The stored numbers are written back as the text toner and black, and the new part number
		// and reach appear.
		assertTrue(csv.contains("T3Maker;T3-100;T3 black toner;toner;black;100;P-1b;Black;6000;5;true;false\r\n"), csv);
	}

	@Test
	void reimportUpdatesCleanKeepsKyoceraSetsDeleteEmpties() throws Exception {
		HttpClient admin = TestServer.admin();
		importList(admin, "T3Maker;T3-200;T3 cyan ink;ink;cyan;0;C-1;;0;5;false;false\r\nKyocera;T3-KM;TK-T3S;toner;black;100;K-1;;0;5;false;false\r\n");
		// Re-importing the same manufacturer and model with a new part number replaces the row; it
		// does not add a second one.
		importList(admin, "T3Maker;T3-200;T3 cyan ink;ink;cyan;0;C-2;;0;5;false;false\r\n");
		JsonNode list = parts(admin, "T3-200");
		assertEquals(1, list.path("total").asInt(), list.toString());
		assertEquals("C-2", list.path("data").get(0).path("supplyPartNo").asText());

		// the Excel export reads back in unchanged
		byte[] xlsx = Multipart.download(admin, get(admin, "/json/server/exportGlobalSuppliesList?format=excel").path("fileName").asText());
		assertTrue(upload(admin, "/json/server/importGlobalSuppliesList", "parts.xlsx", xlsx).path("success").asBoolean());
		assertEquals(list.path("data"), parts(admin, "T3-200").path("data"));
		// no agent takes part: taking over and distributing leave the list as it is
		assertTrue(get(admin, "/json/server/updateGlobalParts").path("success").asBoolean());
		assertTrue(get(admin, "/json/server/distributeGlobalPartsList").path("success").asBoolean());
		assertEquals(list.path("data"), parts(admin, "T3-200").path("data"));

		// A file with only two columns is refused with this exact message.
		JsonNode bad = upload(admin, "/json/server/importGlobalSuppliesList", "parts.csv", "Manufacturer;Model\r\nA;B\r\n".getBytes(StandardCharsets.UTF_8));
		assertFalse(bad.path("success").asBoolean());
		assertEquals("Invalid input format", bad.path("message").asText());

		// no agent uses them: a clean drops all but the Kyocera sets ("...S")
		assertTrue(get(admin, "/json/server/cleanGlobalPartsList").path("success").asBoolean());
		assertEquals(0, parts(admin, "T3-200").path("total").asInt());
		assertEquals(1, parts(admin, "T3-KM").path("total").asInt());
		assertTrue(get(admin, "/json/server/deleteGlobalParts").path("success").asBoolean());
		// After the delete, the unfiltered list is empty.
		assertEquals(0, get(admin, "/json/server/globalParts").path("total").asInt());
	}
}
