/*
 * Checks a CSV layout defined in an XML template. Values are written from an object through
 * openOut, fillFieldValues, renderLine and closeOut. They are read back after openIn and
 * readHeader, which match header names to fields. Quotes, separators, line breaks and non-ASCII
 * text survive the round trip. A file with a BOM, tabs, another column order, or extra and missing
 * columns still reads.
 */
package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVFileTest {
	public static class Row {
		String name;
		int count;
		Double price;
		boolean active;
		Date seen;
	}

	static CSVFile definition(Path dir) throws Exception {
		Path def = dir.resolve("def.xml");
		// Semicolon separated, and Seen is the only field with a date format, which stops at
		// minutes.
		Files.writeString(def, "<template separator=\";\"><field name=\"Name\" source=\"name\"/><field name=\"Count\" source=\"count\"/>"
				+ "<field name=\"Price\" source=\"price\"/><field name=\"Active\" source=\"active\"/><field name=\"Seen\" source=\"seen\" format=\"dd.MM.yyyy HH:mm\"/></template>");
		return CSVFile.loadDefinition(def.toString());
	}

	static CSVFile read(Path dir, String csv) throws Exception {
		CSVFile in = definition(dir);
		in.openIn(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
		in.readHeader();
		return in;
	}

	@Test
	void exportedValuesImportBackAndForeignLayoutsAreRead(@TempDir Path dir) throws Exception {
		Row r = new Row();
		r.name = "A;\"B\"\nC äß";
		r.count = 42;
		r.active = true;
		// Cut to whole minutes because the format has no seconds, so the read-back date can be
		// equal.
		r.seen = new Date(1781690400000L / 60000 * 60000);
		CSVFile out = definition(dir);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		out.openOut(b);
		out.fillFieldValues(r, null);
		out.renderLine();
		// After clearing, the second rendered line is empty, and it still reads as a line of its
		// own.
		out.clearFieldValues();
		out.renderLine();
		out.closeOut();
		CSVFile in = read(dir, b.toString(StandardCharsets.UTF_8));
		assertTrue(in.matchesDefinition());
		assertTrue(in.readLine());
		Row x = new Row();
		x.price = 1.0;
		// Price had no value when written, so the preset 1.0 turns into null.
		in.getFieldValues(x, null);
		assertEquals(r.name, x.name);
		assertEquals(42, x.count);
		assertNull(x.price);
		assertTrue(x.active);
		assertEquals(r.seen, x.seen);
		assertTrue(in.readLine());
		assertFalse(in.readLine());
		// BOM, tabs, other column order, unknown and missing columns
		in = read(dir, "\uFEFFcount\tExtra\tname\tActive\r\n7\tz\t\"q\"\"t\"\tja\r\n\r\n");
		assertFalse(in.matchesDefinition());
		assertTrue(in.readLine());
		x = new Row();
		in.getFieldValues(x, null);
		assertEquals(7, x.count);
		assertEquals("q\"t", x.name);
		assertTrue(x.active);
		assertFalse(in.readLine());
	}
}
