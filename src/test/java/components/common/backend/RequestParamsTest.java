/*
 * RequestParams reads paging, sort, filter and agent values from an HTTP request when built, and
 * parses single parameters as numbers or dates on demand. The tests feed it a proxy request backed
 * by a plain map.
 */
package components.common.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestParamsTest {
	/**
	 * Takes key, value pairs; the proxy answers getParameter from the map and every other request
	 * method with null.
	 */
	static RequestParams params(String... kv) throws Exception {
		Map<String, String> m = new java.util.HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return new RequestParams((HttpServletRequest) Proxy.newProxyInstance(RequestParamsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> method.getName().equals("getParameter") ? m.get(args[0]) : null));
	}

	@Test
	void pagingSortsAndFiltersAsTheGridSendsThem() throws Exception {
		RequestParams p = params("start", "40", "limit", "20", "agentId", "a1",
				"sort", "[{\"property\":\"name\",\"direction\":\"desc\"},{\"property\":\"ip\"}]",
				"filter", "[{\"property\":\"online\",\"value\":true},{\"property\":\"level\",\"value\":5},{\"property\":\"name\",\"value\":\"x\"},"
						+ "{\"property\":\"ids\",\"value\":[1,2]},{\"property\":\"none\"}]");
		assertEquals(40, p.start);
		assertEquals(20, p.limit);
		assertEquals("a1", p.agentId);
		// Sorts keep the order of the JSON array.
		assertEquals(List.of("name", "ip"), List.copyOf(p.sorts.keySet()));
		// Direction is upper-cased and defaults to ASC when absent.
		assertEquals(List.of("DESC", "ASC"), List.copyOf(p.sorts.values()));
		assertEquals(true, p.filters.get("online"));
		assertEquals(5, ((Number) p.filters.get("level")).intValue());
		assertEquals("x", p.filters.get("name"));
		// An array value is kept as its JSON text.
		assertEquals("[1,2]", p.filters.get("ids"));
		// A filter without a value yields null.
		assertNull(p.filters.get("none"));
		// old style sort/dir, defaults, negative start
		p = params("sort", "name", "dir", "desc", "start", "-5", "filter", "");
		assertEquals("DESC", p.sorts.get("name"));
		// A negative start is raised to 0, and an empty filter string gives no filters.
		assertEquals(0, p.start);
		assertEquals(0, p.filters.size());
		assertEquals("ASC", params("sort", "name").sorts.get("name"));
		// A non-numeric limit throws during construction.
		assertThrows(NumberFormatException.class, () -> params("limit", "ten"));
		assertThrows(Exception.class, () -> params("sort", "[{\"property\":"));
	}

	@Test
	void numbersAndDatesAreParsedOrRefused() throws Exception {
		RequestParams p = params("n", " 12 ", "ms", "1700000000000", "d", "2026-06-17", "dt", "17.06.2026 10:30", "bad", "2026-13-45", "cut", "2026-06-17 10:30",
				"zone", "2026-06-17T10:30:00+05:00", "x", "");
		// Surrounding spaces are trimmed before parsing.
		assertEquals(12, p.getParameterAsInt("n"));
		// Empty and missing values both throw rather than give a default.
		assertThrows(IllegalArgumentException.class, () -> p.getParameterAsInt("x"));
		assertThrows(IllegalArgumentException.class, () -> p.getParameterAsInt("missing"));
		// A digit string is read as epoch milliseconds.
		assertEquals(1700000000000L, p.getParameterAsDate("ms").getTime());
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-06-17"), p.getParameterAsDate("d"));
		// Day-first dotted dates with a time are accepted as well as the dashed day form.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-06-17 10:30"), p.getParameterAsDate("dt"));
		// An empty value yields null, unlike getParameterAsInt.
		assertNull(p.getParameterAsDate("x"));
		// An impossible month and day, a dashed date with a time, and an ISO time with a zone
		// offset are all refused.
		for (String bad : new String[] { "bad", "cut", "zone" }) {
			assertThrows(ParseException.class, () -> p.getParameterAsDate(bad), bad);
		}
	}
}
