/*
 * Writes field values as CSV records and reads them back through the IORenderer calls. Export runs
 * openOut, then renderLine for each object, then closeOut. Import runs openIn, readHeader,
 * repeated readLine and closeIn. Export starts with a header record of the column names. Import
 * peeks at the first line to pick the separator, gives the header to matchHeader and each later
 * record to setRow. Both directions use UTF-8 and the inherited separator.
 */
package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * CSV export and import (UTF-8, header line of the field names, values quoted where needed).
 */
public class CSVFile extends FieldRenderer implements IORenderer, FieldReader {
	/**
	 * Output writer from openOut. closeOut only flushes it, so the caller keeps ownership of the
	 * stream.
	 */
	private Writer out;
	private BufferedReader in;
	/**
	 * Physical lines read since openIn, including each extra line a quoted value spans.
	 */
	private int line;

	public static CSVFile loadDefinition(String path) throws XMLStreamException, IOException {
		CSVFile file = new CSVFile();
		file.readDefinition(path);
		return file;
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		List<String> header = new ArrayList<>();
		for (Field f : getColumns()) {
			header.add(f.name);
		}
		writeRecord(header);
	}

	@Override
	public void renderLine() throws IOException {
		List<String> values = new ArrayList<>();
		for (Field f : getColumns()) {
			values.add(f.get());
		}
		writeRecord(values);
	}

	@Override
	public void renderLine(String color) throws IOException {
		renderLine();
	}

	private void writeRecord(List<String> values) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			String v = values.get(i);
			if (i > 0) {
				sb.append(separator);
			}
			// A value holding the separator, a quote or a line break is quoted and its quotes are
			// doubled, so a"b is written as "a""b".
			if (v.contains(separator) || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			}
			sb.append(v);
		}
		// Every record ends with CRLF, the header included.
		out.write(sb.append("\r\n").toString());
	}

	@Override
	public void closeOut() throws IOException {
		out.flush();
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		line = 0;
	}

	@Override
	public void readHeader() throws IOException {
		// The mark lets the first line be read for inspection and then rewound, so that readRecord
		// still parses it as the header.
		in.mark(64 * 1024);
		String first = in.readLine();
		in.reset();
		if (first != null) {
			// After decoding, a leading byte order mark is a single char. Reading it here keeps it
			// out of the first column name.
			if (first.startsWith("\uFEFF")) {
				in.read();
			}
			// accept "," or tab separated files too
			if (!first.contains(separator)) {
				// If the configured separator is absent from the first line, the first of
				// semicolon, comma or tab found there becomes the separator for the rest of the
				// file.
				for (String s : new String[] { ";", ",", "\t" }) {
					if (first.contains(s)) {
						separator = s;
						break;
					}
				}
			}
		}
		List<String> header = readRecord();
		matchHeader(header == null ? new ArrayList<>() : header);
	}

	@Override
	public boolean readLine() throws IOException {
		List<String> cells;
		// Records that are a single blank cell, such as empty lines, are skipped instead of being
		// passed to setRow.
		do {
			cells = readRecord();
			if (cells == null) {
				return false;
			}
		} while (cells.size() == 1 && cells.get(0).trim().isEmpty());
		setRow(cells);
		return true;
	}

	/** The next record, quoted values may span lines; null at the end. */
	private List<String> readRecord() throws IOException {
		String l = in.readLine();
		if (l == null) {
			return null;
		}
		line++;
		List<String> cells = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		// A line that ends inside quotes continues the value on the next line, joined with a
		// newline. At the end of input the open value is kept as read. Example with ";": a;"x;y"
		// gives the cells a and x;y.
		while (true) {
			for (int i = 0; i < l.length(); i++) {
				char c = l.charAt(i);
				if (quoted) {
					// Inside quotes, a doubled quote yields one quote and a single quote ends
					// quoting. Outside quotes, a quote starts quoting, even in the middle of a
					// value.
					if (c == '"' && i + 1 < l.length() && l.charAt(i + 1) == '"') {
						cur.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						cur.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (l.startsWith(separator, i)) {
					cells.add(cur.toString());
					cur.setLength(0);
					// Skips the remaining chars of a separator longer than one char.
					i += separator.length() - 1;
				} else {
					cur.append(c);
				}
			}
			if (!quoted) {
				break;
			}
			l = in.readLine();
			if (l == null) {
				break;
			}
			line++;
			cur.append("\n");
		}
		cells.add(cur.toString());
		return cells;
	}

	@Override
	public int getLine() {
		return line;
	}

	@Override
	public void closeIn() throws IOException {
		in.close();
	}
}
