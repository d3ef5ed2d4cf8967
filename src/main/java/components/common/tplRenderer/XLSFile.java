/*
 * Exports field values to an xlsx sheet and imports rows back through the IORenderer calls.
 * openOut creates a streaming workbook with one sheet named after reportName and a bold header
 * row. Each renderLine adds a row in a font colour, and closeOut writes the workbook to the
 * stream. openIn loads the whole workbook and uses its first sheet. readHeader gives the first row
 * to matchHeader, and readLine passes each following non-blank row to setRow, with rowNo as the
 * shared row cursor.
 */
package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel (xlsx) export and import: one sheet, a bold header row of the field names, one row per
 * object; numbers, dates and booleans keep their cell types.
 */
public class XLSFile extends FieldRenderer implements IORenderer, FieldReader {
	/**
	 * Colour names that renderLine accepts, mapped to RGB hex. getStyles falls back to black for
	 * any other name.
	 */
	private static final Map<String, String> COLORS = new HashMap<>();
	static {
		COLORS.put("BLACK", "000000");
		COLORS.put("BLUE", "0000FF");
		COLORS.put("CYAN", "00B0B0");
		COLORS.put("DARK BLUE", "00008B");
		COLORS.put("DARK GREEN", "006400");
		COLORS.put("GREEN", "00A000");
		COLORS.put("MAGENTA", "FF00FF");
		COLORS.put("ORANGE", "FFA500");
		COLORS.put("RED", "FF0000");
	}

	private Workbook workbook;
	private Sheet sheet;
	private OutputStream out;
	private int rowNo;
	/**
	 * Style pairs cached per upper-cased colour name, so rows in the same colour reuse the same
	 * two styles instead of adding new ones to the workbook.
	 */
	private final Map<String, CellStyle[]> styles = new HashMap<>();
	private final DataFormatter formatter = new DataFormatter();

	public static XLSFile loadDefinition(String path) throws XMLStreamException, IOException {
		XLSFile file = new XLSFile();
		file.readDefinition(path);
		return file;
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		out = stream;
		// The streaming workbook keeps only the latest 200 rows in memory and writes older ones
		// out, so rows already written are not revisited.
		workbook = new SXSSFWorkbook(200);
		// Without a report name the sheet is called Export. createSafeSheetName turns the name
		// into one Excel accepts as a sheet name.
		String name = reportName == null || reportName.isEmpty() ? "Export" : reportName;
		sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
		rowNo = 0;
		// The header takes row 0, and the post-increment makes data rows start at row 1.
		Row row = sheet.createRow(rowNo++);
		CellStyle bold = workbook.createCellStyle();
		XSSFFont font = (XSSFFont) workbook.createFont();
		font.setBold(true);
		bold.setFont(font);
		List<Field> cols = getColumns();
		for (int i = 0; i < cols.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(cols.get(i).name);
			cell.setCellStyle(bold);
		}
	}

	@Override
	public void renderLine() throws IOException {
		renderLine("BLACK");
	}

	@Override
	public void renderLine(String color) throws IOException {
		CellStyle[] st = getStyles(color);
		Row row = sheet.createRow(rowNo++);
		List<Field> cols = getColumns();
		for (int i = 0; i < cols.size(); i++) {
			Field f = cols.get(i);
			Object v = f.getValue();
			Cell cell = row.createCell(i);
			// A number becomes a numeric cell only when its field has no format. A formatted
			// number goes in as the text from f.get(). Dates take the date style in st[1].
			if (v instanceof Number && (f.format == null || f.format.isEmpty())) {
				cell.setCellValue(((Number) v).doubleValue());
				cell.setCellStyle(st[0]);
			} else if (v instanceof Date) {
				cell.setCellValue((Date) v);
				cell.setCellStyle(st[1]);
			} else if (v instanceof Boolean) {
				cell.setCellValue((Boolean) v);
				cell.setCellStyle(st[0]);
			} else {
				cell.setCellValue(f.get());
				cell.setCellStyle(st[0]);
			}
		}
	}

	/** {text style, date style} in the colour. */
	private CellStyle[] getStyles(String color) {
		// A null colour means black, and case is ignored, so red and RED share one cache entry.
		String key = color == null ? "BLACK" : color.toUpperCase();
		CellStyle[] st = styles.get(key);
		if (st == null) {
			XSSFFont font = (XSSFFont) workbook.createFont();
			String rgb = COLORS.getOrDefault(key, "000000");
			// Each hex pair is parsed and cast to a byte, so FF (255) wraps to -1, which is the
			// unsigned byte form XSSFColor takes.
			font.setColor(new XSSFColor(new byte[] { (byte) Integer.parseInt(rgb.substring(0, 2), 16),
					(byte) Integer.parseInt(rgb.substring(2, 4), 16), (byte) Integer.parseInt(rgb.substring(4, 6), 16) }, null));
			CellStyle text = workbook.createCellStyle();
			text.setFont(font);
			CellStyle date = workbook.createCellStyle();
			date.setFont(font);
			// Date cells show as year-month-day hours:minutes:seconds.
			date.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			st = new CellStyle[] { text, date };
			styles.put(key, st);
		}
		return st;
	}

	@Override
	public void closeOut() throws IOException {
		// Writes the workbook, flushes the stream and closes the workbook, but leaves the stream
		// open for the caller.
		workbook.write(out);
		out.flush();
		workbook.close();
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		// Import loads the whole workbook into memory and reads only its first sheet.
		workbook = new XSSFWorkbook(stream);
		sheet = workbook.getSheetAt(0);
		rowNo = 0;
	}

	@Override
	public void readHeader() throws IOException {
		// The header is read from the first row that exists. A missing row gives matchHeader an
		// empty list.
		rowNo = sheet.getFirstRowNum();
		matchHeader(readRow(sheet.getRow(rowNo)));
	}

	@Override
	public boolean readLine() throws IOException {
		// The pre-increment steps past the header. Rows that are missing, or whose cells are all
		// blank, are skipped until the last row.
		while (++rowNo <= sheet.getLastRowNum()) {
			List<String> cells = readRow(sheet.getRow(rowNo));
			for (String c : cells) {
				if (!c.trim().isEmpty()) {
					setRow(cells);
					return true;
				}
			}
		}
		return false;
	}

	private List<String> readRow(Row row) {
		List<String> cells = new ArrayList<>();
		if (row == null) {
			return cells;
		}
		// getLastCellNum is -1 for a row without cells, hence the max. Missing cells become empty
		// strings so that column positions stay aligned with the header.
		for (int i = 0; i < Math.max(0, row.getLastCellNum()); i++) {
			Cell c = row.getCell(i);
			if (c == null) {
				cells.add("");
			} else if (c.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(c)) {
				cells.add(new java.text.SimpleDateFormat(DEFAULT_DATE_FORMAT).format(c.getDateCellValue()));
			} else if (c.getCellType() == CellType.BOOLEAN) {
				cells.add(String.valueOf(c.getBooleanCellValue()));
			} else {
				cells.add(formatter.formatCellValue(c));
			}
		}
		return cells;
	}

	@Override
	public int getLine() {
		return rowNo + 1;
	}

	@Override
	public void closeIn() throws IOException {
		workbook.close();
	}
}
