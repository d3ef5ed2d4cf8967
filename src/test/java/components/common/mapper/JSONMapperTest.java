/*
 * Checks that a JSON result envelope reads into typed data items and ignores unknown fields at
 * both levels. Written back, it holds only item fields and neither failed nor contentType. A type
 * mismatch inside an item, or cut-off input, throws JSONStreamException.
 */
package components.common.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backend.JSONResult;

import org.junit.jupiter.api.Test;

class JSONMapperTest {
	public static class Item {
		public String name;
		public int count;
	}

	@Test
	void resultReadsIntoTypedDataAndWritesBack() throws Exception {
		JSONResult<Item> r = JSONMapper.fromJSON("{\"success\":true,\"total\":7,\"message\":\"m\",\"unknown\":1,\"data\":[{\"name\":\"a\",\"count\":2,\"extra\":0},{\"name\":\"b\"}]}",
				JSONResult.class, Item.class);
		assertTrue(r.success);
		assertEquals(7, r.total);
		assertEquals("m", r.message);
		assertEquals(2, r.getData().size());
		Item a = r.getData().get(0);
		assertEquals("a", a.name);
		assertEquals(2, a.count);
		String json = JSONMapper.toJSON(r);
		// Item b had no count in the input, so the int default 0 is written back.
		assertTrue(json.contains("\"data\":[{\"name\":\"a\",\"count\":2},{\"name\":\"b\",\"count\":0}]"), json);
		assertFalse(json.contains("failed") || json.contains("contentType"), json);
		// A result without a data array still yields an empty list rather than null.
		assertEquals(0, JSONMapper.fromJSON("{\"success\":false}", JSONResult.class, Item.class).getData().size());
		assertThrows(JSONStreamException.class, () -> JSONMapper.fromJSON("{\"data\":[{\"count\":\"x\"}]}", JSONResult.class, Item.class));
		assertThrows(JSONStreamException.class, () -> JSONMapper.fromJSON("{\"success\":", Item.class));
	}
}
