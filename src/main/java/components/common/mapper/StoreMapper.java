/*
 * Copies values between the simple fields of objects and the columns of JDBC result sets, matching
 * field and column names without regard to case. getFields finds and caches the fields per class;
 * mapFromResultSet reads a row through readColumn, while mapToResultMap collects converted field
 * values that mapToResultSet writes into an updatable row or getInsertStatement binds to an
 * INSERT. Only fields whose name matches a column take part; other columns and fields are skipped.
 */
package components.common.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the fields of data objects to table columns of the same name (case-insensitive).
 */
public class StoreMapper {

	/**
	 * Marks a class whose objects are stored in a table.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@Inherited
	public @interface Entity {
	}

	/**
	 * Filled on first use per class; two threads may build the same map at once, and the later put
	 * simply replaces an equal one.
	 */
	private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();

	/**
	 * The storable fields of a class and its superclasses by lower-case name; a subclass field
	 * hides one of the same name.
	 */
	private static Map<String, Field> getFields(Class<?> type) {
		Map<String, Field> fields = fieldCache.get(type);
		if (fields == null) {
			fields = new HashMap<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod) || !isSimple(f.getType())) {
						continue;
					}
					String key = f.getName().toLowerCase();
					if (!fields.containsKey(key)) {
						// Lets private fields be read and written by reflection.
						f.setAccessible(true);
						fields.put(key, f);
					}
				}
			}
			fieldCache.put(type, fields);
		}
		return fields;
	}

	private static boolean isSimple(Class<?> t) {
		// Wrapper types count through Number and Boolean; Character does not count, while
		// primitive char does.
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
				|| Date.class.isAssignableFrom(t) || t.isEnum() || t == byte[].class;
	}

	/**
	 * Fills the fields of obj from the current row.
	 */
	public static void mapFromResultSet(ResultSet rs, Object obj) throws SQLException {
		Map<String, Field> fields = getFields(obj.getClass());
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Uses the column label, so a query alias such as "SELECT nm AS name" fills the field
			// name.
			Field f = fields.get(md.getColumnLabel(i).toLowerCase());
			if (f == null) {
				continue;
			}
			try {
				// Both readColumn and f.set run in this try, so an unknown enum name rejected by
				// Enum.valueOf also ends up as this SQLException.
				f.set(obj, readColumn(rs, i, f.getType()));
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new SQLException("Unable to map column " + md.getColumnLabel(i) + " to " + obj.getClass().getSimpleName(), e);
			}
		}
	}

	/**
	 * Writes the fields of obj into the current (or insert) row of an updatable result set.
	 */
	public static void mapToResultSet(ResultSet rs, Object obj) throws SQLException {
		Map<String, Object> values = mapToResultMap(rs, obj);
		ResultSetMetaData md = rs.getMetaData();
		// on the insert row (no current row) every column must be given
		boolean insert = rs.getRow() == 0;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			// Uses the column name, not the label, unlike mapFromResultSet.
			String column = md.getColumnName(i);
			// The keys come from this same metadata's column names, so the lookup matches exactly.
			if (!values.containsKey(column)) {
				if (insert) {
					// On an existing row, a column without a field stays as it is.
					rs.updateNull(i);
				}
			} else if (values.get(column) == null) {
				rs.updateNull(i);
			} else {
				rs.updateObject(i, values.get(column));
			}
		}
	}

	/**
	 * The column values of obj for the columns of the result set, in column order.
	 */
	public static Map<String, Object> mapToResultMap(ResultSet rs, Object obj) throws SQLException {
		Map<String, Field> fields = getFields(obj.getClass());
		Map<String, Object> result = new LinkedHashMap<>();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String column = md.getColumnName(i);
			Field f = fields.get(column.toLowerCase());
			if (f == null) {
				continue;
			}
			try {
				result.put(column, toColumnValue(f.get(obj), md.getColumnType(i)));
			} catch (IllegalAccessException e) {
				throw new SQLException("Unable to read field " + f.getName() + " of " + obj.getClass().getSimpleName(), e);
			}
		}
		return result;
	}

	/**
	 * An insert of the given column values into the table of the result set.
	 */
	public static PreparedStatement getInsertStatement(ResultSet rs, Map<String, Object> values, Connection connection) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		// Schema and table come from the first column only; an empty schema gives the bare table
		// name.
		String schema = md.getSchemaName(1);
		String table = (schema == null || schema.isEmpty()) ? md.getTableName(1) : schema + "." + md.getTableName(1);
		StringBuilder cols = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (String column : values.keySet()) {
			if (cols.length() > 0) {
				cols.append(',');
				params.append(',');
			}
			cols.append(column);
			params.append('?');
		}
		PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + params + ")");
		int i = 1;
		// Values bind in the map's iteration order, the same order keySet gave the column list;
		// with mapToResultMap's LinkedHashMap, that is the result set's column order.
		for (Object v : values.values()) {
			stmt.setObject(i++, v);
		}
		return stmt;
	}

	private static Object toColumnValue(Object v, int sqlType) {
		// Plain and java.sql.Date values become Timestamps with the same milliseconds, keeping the
		// time of day.
		if (v instanceof Date && !(v instanceof Timestamp)) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Enum) {
			// For an enum with constants A and B, B is written as "B" to a VARCHAR, CHAR or
			// LONGVARCHAR column and as 1 to any other column.
			boolean text = sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.LONGVARCHAR;
			return text ? ((Enum<?>) v).name() : Integer.valueOf(((Enum<?>) v).ordinal());
		}
		return v;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object readColumn(ResultSet rs, int i, Class<?> t) throws SQLException {
		Object v;
		// Getters that return objects give null for NULL directly and skip the wasNull check
		// below.
		if (t == String.class) {
			return rs.getString(i);
		} else if (t == int.class || t == Integer.class) {
			v = rs.getInt(i);
		} else if (t == long.class || t == Long.class) {
			v = rs.getLong(i);
		} else if (t == double.class || t == Double.class) {
			v = rs.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			v = rs.getFloat(i);
		} else if (t == short.class || t == Short.class) {
			v = rs.getShort(i);
		} else if (t == byte.class || t == Byte.class) {
			v = rs.getByte(i);
		} else if (t == boolean.class || t == Boolean.class) {
			v = rs.getBoolean(i);
		} else if (t == BigDecimal.class) {
			return rs.getBigDecimal(i);
		} else if (t == byte[].class) {
			return rs.getBytes(i);
		} else if (Timestamp.class.isAssignableFrom(t)) {
			// Tested before the general Date branch, since Timestamp is a Date subclass;
			// java.sql.Date is tested next for the same reason.
			return rs.getTimestamp(i);
		} else if (t == java.sql.Date.class) {
			return rs.getDate(i);
		} else if (Date.class.isAssignableFrom(t)) {
			Timestamp ts = rs.getTimestamp(i);
			return (ts == null) ? null : new Date(ts.getTime());
		} else if (t.isEnum()) {
			String s = rs.getString(i);
			if (s == null) {
				return null;
			}
			Object[] constants = t.getEnumConstants();
			// All digits means an ordinal: with three constants, "1" gives the second and "7"
			// gives null; any other text must be a constant's exact name.
			if (s.matches("\\d+")) {
				int ord = Integer.parseInt(s);
				return (ord < constants.length) ? constants[ord] : null;
			}
			return Enum.valueOf((Class<Enum>) t, s);
		} else {
			// Simple types with no branch here, such as BigInteger, get null.
			return null;
		}
		// a NULL column leaves a boxed field null and a primitive one 0/false
		return (rs.wasNull() && !t.isPrimitive()) ? null : v;
	}
}
