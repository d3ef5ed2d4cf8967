/*
 * Checks the mapping between object fields and rows of an in-memory HSQLDB table. Fields are
 * written into the insert row of an updatable result set, or turned into a column map that builds
 * an insert statement. Rows are read back by column name whatever the letter case. Enums
 * round-trip through both a text and an integer column, and a stored name the enum lacks throws
 * SQLException.
 */
package components.common.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

class StoreMapperTest {
	enum Kind { A, B, C }

	static class Row {
		String id;
		int count;
		Integer amount;
		Kind kind;
		Kind level;
		Date stamp;
		boolean flag;
		String notInTable = "keep";
	}

	static ResultSet select(Connection c, String where) throws SQLException {
		// Scrollable and updatable so the result set can move to its insert row. A 1=0 filter
		// gives one with all the table's columns and no rows.
		return c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT * FROM r1rows WHERE " + where);
	}

	@Test
	void rowsMapToObjectsByColumnNameAndType() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:r1storemapper", "SA", "")) {
			try (Statement s = c.createStatement()) {
				s.execute("CREATE TABLE r1rows (Id VARCHAR(20), COUNT INT, amount INT, kind VARCHAR(5), level INT, stamp TIMESTAMP, flag BOOLEAN, extra VARCHAR(5))");
			}
			Row r = new Row();
			r.id = "x";
			r.count = 7;
			r.kind = Kind.C;
			r.level = Kind.B;
			r.stamp = new Date(1700000000123L);
			r.flag = true;
			// insert row: every column given, unknown ones NULL
			ResultSet rs = select(c, "id = 'x'");
			rs.moveToInsertRow();
			StoreMapper.mapToResultSet(rs, r);
			rs.insertRow();
			// insert through the statement of the mapped values
			r.id = "y";
			r.amount = 5;
			// The column map and the statement come from two separate empty result sets. amount is
			// now 5, so only the second row carries a value there.
			StoreMapper.getInsertStatement(select(c, "1=0"), StoreMapper.mapToResultMap(select(c, "1=0"), r), c).execute();
			rs = c.createStatement().executeQuery("SELECT id, count, amount, kind, level, stamp, flag, extra, 'x' AS notInTable FROM r1rows ORDER BY id");
			rs.next();
			Row x = new Row();
			x.amount = 9;
			// x.amount is preset to 9 so the assert below shows that a NULL column overwrites it
			// with null. The notInTable alias in the query fills the field of that name.
			StoreMapper.mapFromResultSet(rs, x);
			assertEquals("x", x.id);
			assertEquals(7, x.count);
			assertNull(x.amount);
			assertEquals(Kind.C, x.kind);
			assertEquals(Kind.B, x.level);
			assertEquals(1700000000123L, x.stamp.getTime());
			assertEquals(true, x.flag);
			assertEquals("x", x.notInTable);
			rs.next();
			StoreMapper.mapFromResultSet(rs, x);
			assertEquals(5, x.amount);
			// an enum name the type lacks is an error, not a silent null
			c.createStatement().execute("UPDATE r1rows SET kind = 'Z' WHERE id = 'y'");
			ResultSet bad = c.createStatement().executeQuery("SELECT kind FROM r1rows WHERE id = 'y'");
			bad.next();
			assertThrows(SQLException.class, () -> StoreMapper.mapFromResultSet(bad, new Row()));
		}
	}
}
