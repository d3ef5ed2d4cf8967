package components.base.mapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** A java.sql.Timestamp as "yyyy-MM-dd HH:mm:ss.fffffffff" (Timestamp's own form) in XML. */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	@Override
	public String marshal(Timestamp v) {
		return v == null ? null : v.toString();
	}

	@Override
	public Timestamp unmarshal(String v) {
		return v == null || v.trim().isEmpty() ? null : Timestamp.valueOf(v.trim());
	}
}
