package components.common.templates;

import components.base.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A template definition: the fields (columns) of an export or document, each taken from a field
 * of an object. Definition file (XML):
 * <pre>
 * &lt;template separator=";"&gt;
 *   &lt;subject&gt;Agent ${agentId}&lt;/subject&gt;
 *   &lt;field name="Customer" source="company" prefix="customer" format="dd.MM.yyyy"/&gt;
 * &lt;/template&gt;
 * </pre>
 * prefix names the object group a field comes from (the second argument of fillFieldValues);
 * no prefix means the main objects. Placeholders ${source} or ${prefix.source} name fields in
 * subjects and bodies.
 */
public abstract class FieldRenderer {
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	protected static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_]+)(?:\\.([A-Za-z0-9_]+))?\\}");

	/** One column or placeholder, with its current value. */
	public static class Field {
		public String name;
		public String source;
		public String prefix = "";
		public String format;
		/** False for placeholders only used in subjects and bodies. */
		public boolean column = true;
		Object value;

		public String getName() {
			return name;
		}

		/** The value as text ("" when empty). */
		public String get() {
			if (value == null) {
				return "";
			}
			if (value instanceof Date) {
				return new SimpleDateFormat(StringUtils.isNullOrEmpty(format) ? DEFAULT_DATE_FORMAT : format).format((Date) value);
			}
			if (value instanceof Number && !StringUtils.isNullOrEmpty(format)) {
				return new DecimalFormat(format).format(value);
			}
			return String.valueOf(value);
		}

		/** The value as boolean ("true", "yes", "1", "x" count as true); null when empty. */
		public Boolean getBool() {
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			String v = get().trim().toLowerCase();
			if (v.isEmpty()) {
				return null;
			}
			return v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("x") || v.equals("ja") || v.equals("wahr");
		}

		public Object getValue() {
			return value;
		}
	}

	protected final List<Field> fields = new ArrayList<>();
	protected String separator = ";";
	protected String subjectTpl = "";
	protected String reportName = "";

	/** Reads the definition file. */
	protected void readDefinition(String path) throws XMLStreamException, IOException {
		try (InputStream in = new FileInputStream(path)) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader r = factory.createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				switch (r.getLocalName()) {
				case "template":
					if (r.getAttributeValue(null, "separator") != null) {
						separator = r.getAttributeValue(null, "separator");
					}
					break;
				case "subject":
					subjectTpl = r.getElementText().trim();
					addPlaceholders(subjectTpl);
					break;
				case "field":
					Field f = new Field();
					f.source = r.getAttributeValue(null, "source");
					f.name = r.getAttributeValue(null, "name");
					if (f.name == null) {
						f.name = f.source;
					}
					f.prefix = nvl(r.getAttributeValue(null, "prefix"));
					f.format = r.getAttributeValue(null, "format");
					fields.add(f);
					break;
				default:
					break;
				}
			}
			r.close();
		}
	}

	/** Adds a field for each placeholder of the text not defined yet. */
	protected void addPlaceholders(String text) {
		Matcher m = PLACEHOLDER.matcher(text);
		while (m.find()) {
			String prefix = m.group(2) == null ? "" : m.group(1);
			String source = m.group(2) == null ? m.group(1) : m.group(2);
			if (findField(prefix, source) == null) {
				Field f = new Field();
				f.name = m.group(0);
				f.prefix = prefix;
				f.source = source;
				f.column = false;
				fields.add(f);
			}
		}
	}

	/** The fields that are columns of the file. */
	protected List<Field> getColumns() {
		List<Field> result = new ArrayList<>();
		for (Field f : fields) {
			if (f.column) {
				result.add(f);
			}
		}
		return result;
	}

	public String getSubjectTpl() {
		return subjectTpl;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void clearFieldValues() {
		for (Field f : fields) {
			f.value = null;
		}
	}

	/**
	 * Takes the values of all fields of the group (prefix, null for the main objects) from the
	 * object's fields or getters of the same name. Fields the object lacks keep their value.
	 */
	public void fillFieldValues(Object obj, String prefix) {
		if (obj == null) {
			return;
		}
		for (Field f : fields) {
			if (f.prefix.equals(nvl(prefix))) {
				try {
					Object[] v = readMember(obj, f.source);
					if (v != null) {
						f.value = v[0];
					}
				} catch (ReflectiveOperationException e) {
					// not readable: keep the value
				}
			}
		}
	}

	public void setFieldValueBySourceName(String source, Object value) {
		setFieldValueBySourceName("", source, value);
	}

	public void setFieldValueBySourceName(String prefix, String source, Object value) {
		Field f = findField(nvl(prefix), source);
		if (f != null) {
			f.value = value;
		}
	}

	protected Field findField(String prefix, String source) {
		for (Field f : fields) {
			if (f.prefix.equals(prefix) && f.source != null && f.source.equals(source)) {
				return f;
			}
		}
		return null;
	}

	/** Replaces the placeholders of a text by the current values. */
	public String parseTemplate(String tpl) {
		return replacePlaceholders(tpl, false);
	}

	protected String replacePlaceholders(String tpl, boolean html) {
		if (tpl == null) {
			return "";
		}
		Matcher m = PLACEHOLDER.matcher(tpl);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String prefix = m.group(2) == null ? "" : m.group(1);
			Field f = findField(prefix, m.group(2) == null ? m.group(1) : m.group(2));
			String v = f == null ? "" : f.get();
			m.appendReplacement(sb, Matcher.quoteReplacement(html ? toHtml(v) : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	protected String toHtml(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- reading (used by the FieldReader implementations)

	/** Column index -> field, from the header. */
	protected final Map<Integer, Field> columns = new HashMap<>();

	protected void matchHeader(List<String> header) {
		columns.clear();
		for (int i = 0; i < header.size(); i++) {
			String h = header.get(i).trim();
			for (Field f : getColumns()) {
				if (h.equalsIgnoreCase(f.name) || h.equalsIgnoreCase(f.source)) {
					columns.put(i, f);
					break;
				}
			}
		}
	}

	/** Sets the values of a read line (missing cells give empty values). */
	protected void setRow(List<String> cells) {
		clearFieldValues();
		for (Map.Entry<Integer, Field> e : columns.entrySet()) {
			e.getValue().value = e.getKey() < cells.size() ? cells.get(e.getKey()) : "";
		}
	}

	public boolean matchesDefinition() {
		List<Field> defined = getColumns();
		return !defined.isEmpty() && columns.values().containsAll(defined);
	}

	/** The value of the field with this name as text ("" when there is none). */
	public String get(String name) {
		for (Field f : fields) {
			if (f.name.equals(name)) {
				return f.get();
			}
		}
		return "";
	}

	public Field getFieldBySourceName(String source) {
		Field f = findField("", source);
		if (f == null) {
			for (Field x : fields) {
				if (source.equals(x.source)) {
					return x;
				}
			}
		}
		return f;
	}

	/** Copies the read values of the group into the object's fields of the same names and types. */
	public void getFieldValues(Object obj, String prefix) {
		for (Field f : columns.values()) {
			if (!f.prefix.equals(nvl(prefix))) {
				continue;
			}
			java.lang.reflect.Field m = findMember(obj.getClass(), f.source);
			if (m == null) {
				continue;
			}
			try {
				Object v = convert(f.get(), m.getType(), f.format);
				if (v != null || !m.getType().isPrimitive()) {
					m.set(obj, v);
				}
			} catch (IllegalAccessException | ParseException e) {
				throw new IllegalArgumentException("Invalid value for " + f.name + ": " + f.get(), e);
			}
		}
	}

	private static Object convert(String text, Class<?> type, String format) throws ParseException {
		String t = text.trim();
		if (type == String.class) {
			return text;
		}
		if (t.isEmpty()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return (int) Double.parseDouble(t.replace(',', '.'));
		}
		if (type == long.class || type == Long.class) {
			return (long) Double.parseDouble(t.replace(',', '.'));
		}
		if (type == double.class || type == Double.class) {
			return Double.parseDouble(t.replace(',', '.'));
		}
		if (type == float.class || type == Float.class) {
			return Float.parseFloat(t.replace(',', '.'));
		}
		if (type == boolean.class || type == Boolean.class) {
			Field f = new Field();
			f.value = t;
			return f.getBool();
		}
		if (Date.class.isAssignableFrom(type)) {
			Date d;
			try {
				d = new SimpleDateFormat(StringUtils.isNullOrEmpty(format) ? DEFAULT_DATE_FORMAT : format).parse(t);
			} catch (ParseException e) {
				d = new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(t);
			}
			return type == Timestamp.class ? new Timestamp(d.getTime()) : d;
		}
		return null;
	}

	// ---- reflection

	/** {value} of a field or getter of the object, or null when it has none. */
	protected static Object[] readMember(Object obj, String name) throws ReflectiveOperationException {
		if (name == null) {
			return null;
		}
		java.lang.reflect.Field f = findMember(obj.getClass(), name);
		if (f != null) {
			return new Object[] { f.get(obj) };
		}
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String g : new String[] { "get" + cap, "is" + cap }) {
			try {
				Method m = obj.getClass().getMethod(g);
				return new Object[] { m.invoke(obj) };
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	protected static java.lang.reflect.Field findMember(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					return f;
				}
			} catch (NoSuchFieldException | RuntimeException e) {
				// look in the superclass
			}
		}
		return null;
	}

	protected static String nvl(String s) {
		return s == null ? "" : s;
	}
}
