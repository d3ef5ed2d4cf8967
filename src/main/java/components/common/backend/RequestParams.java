package components.common.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a GUI request: paging (start, limit), sorters and filters as the grid sends
 * them (JSON lists of {property, direction} and {property, value}) and plain parameters.
 */
public class RequestParams {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" };

	private final HttpServletRequest req;
	public int start = 0;
	public int limit = Integer.MAX_VALUE / 2;
	/** property -> ASC or DESC, in sort order */
	public Map<String, String> sorts = new LinkedHashMap<>();
	/** property -> value (String, Boolean, Number) */
	public Map<String, Object> filters = new LinkedHashMap<>();
	public String agentId;

	public RequestParams(HttpServletRequest req) throws Exception {
		this.req = req;
		if (hasParameter("start")) {
			start = Math.max(0, getParameterAsInt("start"));
		}
		if (hasParameter("limit")) {
			limit = getParameterAsInt("limit");
		}
		agentId = req.getParameter("agentId");
		String sort = req.getParameter("sort");
		if (sort != null && !sort.isEmpty()) {
			if (sort.trim().startsWith("[")) {
				for (JsonNode n : mapper.readTree(sort)) {
					sorts.put(n.path("property").asText(), n.path("direction").asText("ASC").toUpperCase());
				}
			} else {
				String dir = req.getParameter("dir");
				sorts.put(sort, (dir == null) ? "ASC" : dir.toUpperCase());
			}
		}
		String filter = req.getParameter("filter");
		if (filter != null && filter.trim().startsWith("[")) {
			for (JsonNode n : mapper.readTree(filter)) {
				JsonNode v = n.path("value");
				Object value = v.isBoolean() ? (Object) v.asBoolean() : v.isNumber() ? (Object) v.numberValue() : v.isNull() || v.isMissingNode() ? null : v.isValueNode() ? v.asText() : v.toString();
				filters.put(n.path("property").asText(), value);
			}
		}
	}

	public String getParameter(String name) {
		return req.getParameter(name);
	}

	public boolean hasParameter(String name) {
		String v = req.getParameter(name);
		return v != null && !v.isEmpty();
	}

	public int getParameterAsInt(String name) {
		String v = req.getParameter(name);
		if (v == null || v.trim().isEmpty()) {
			throw new IllegalArgumentException("Missing Parameter: " + name);
		}
		return Integer.parseInt(v.trim());
	}

	/**
	 * A date given as epoch milliseconds or in one of the usual formats; null if absent.
	 */
	public Date getParameterAsDate(String name) throws ParseException {
		String v = req.getParameter(name);
		if (v == null || v.trim().isEmpty()) {
			return null;
		}
		v = v.trim();
		if (v.matches("\\d{9,}")) {
			return new Date(Long.parseLong(v));
		}
		for (String f : DATE_FORMATS) {
			SimpleDateFormat df = new SimpleDateFormat(f);
			df.setLenient(false);
			// the whole value must match (no time or zone cut off)
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(v, pos);
			if (d != null && pos.getIndex() == v.length()) {
				return d;
			}
		}
		throw new ParseException("Invalid date for " + name + ": " + v, 0);
	}

	@Override
	public String toString() {
		return "RequestParams [start=" + start + ", limit=" + limit + ", sorts=" + sorts + ", filters=" + filters + ", agentId=" + agentId
				+ ", parameters=" + req.getParameterMap().keySet() + "]";
	}
}
