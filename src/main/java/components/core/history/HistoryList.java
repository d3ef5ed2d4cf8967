package components.core.history;

import components.base.locking.ReadWriteLockList;

import java.lang.reflect.Field;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/** Rows of a history report (orders, tickets, events ...) collected over agents. */
@XmlRootElement
public class HistoryList<T> extends ReadWriteLockList<T> {

	/**
	 * The rows that pass all filters: "searchValue" must be contained (ignoring case) in one of
	 * the text fields, any other key names a field whose value must equal the filter value.
	 */
	public HistoryList<T> getFiltered(Map<String, Object> filters) throws InterruptedException {
		HistoryList<T> res = new HistoryList<T>();
		this.getReadLock();
		try {
			for (T row : this)
				if (passes(row, filters))
					res.add(row);
			return res;
		} finally {
			this.releaseReadLock();
		}
	}

	private static boolean passes(Object row, Map<String, Object> filters) {
		for (Map.Entry<String, Object> f : filters.entrySet()) {
			if (f.getValue() == null)
				continue;
			String want = f.getValue().toString();
			try {
				if (f.getKey().equals("searchValue")) {
					boolean found = want.isEmpty();
					for (Field fld : row.getClass().getFields())
						if (fld.getType() == String.class && fld.get(row) != null
								&& ((String) fld.get(row)).toLowerCase().contains(want.toLowerCase()))
							found = true;
					if (!found)
						return false;
				} else {
					Object v = row.getClass().getField(f.getKey()).get(row);
					if (v == null ? !want.isEmpty() : !v.toString().equalsIgnoreCase(want))
						return false;
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// a filter on a field the rows do not have is ignored
			}
		}
		return true;
	}
}
