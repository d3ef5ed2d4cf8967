/*
 * Converts between Date and day text for JAXB in the default time zone; each call makes its own
 * SimpleDateFormat, since one instance keeps parse state.
 */
package components.base.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** A date as "yyyy-MM-dd" in XML (longer texts: their first 10 characters). */
public class DateAdapter extends XmlAdapter<String, Date> {

	@Override
	public String marshal(Date v) {
		return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(v);
	}

	@Override
	public Date unmarshal(String v) throws Exception {
		if (v == null || v.trim().isEmpty())
			return null;
		v = v.trim();
		// Longer text is cut to its day part, so a value with a time still parses, at midnight
		// local time.
		return new SimpleDateFormat("yyyy-MM-dd").parse(v.length() > 10 ? v.substring(0, 10) : v);
	}
}
