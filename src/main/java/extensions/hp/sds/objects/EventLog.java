package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Events a device reported to SDS since a start date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventLog {
	public List<EventCode> EventCodes = new ArrayList<EventCode>();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EventCode {
		public String Code;
		public String Description;
		public String Severity;
		public Date Timestamp;
	}

	public void sortBy(Map<String, String> sorts) throws Exception {
		sortList(EventCodes, sorts);
	}

	/**
	 * Sorts by the public field named by the first entry (value ASC or DESC); nulls first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T> void sortList(List<T> list, Map<String, String> sorts) throws Exception {
		if (list.isEmpty()) return;
		Map.Entry<String, String> sort = sorts.entrySet().iterator().next();
		Field f = list.get(0).getClass().getField(sort.getKey());
		Comparator<T> c = Comparator.comparing(o -> {
			try {
				return (Comparable) f.get(o);
			} catch (IllegalAccessException e) {
				return null;
			}
		}, Comparator.nullsFirst(Comparator.naturalOrder()));
		list.sort("DESC".equalsIgnoreCase(sort.getValue()) ? c.reversed() : c);
	}
}
