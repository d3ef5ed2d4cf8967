package components.common.contacts;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of all contacts (client, customer, location, recipient ...). The store maps its columns by
 * field name.
 */
@XmlRootElement
@StoreMapper.Entity
public class Contact extends ReadWriteLockObject {
	public String contactId = "";
	@ObjectPropertyChange
	public String contactNo = "";
	@ObjectPropertyChange
	public int contactType = ContactTypes.Other.getValue();
	@ObjectPropertyChange
	public String company = "";
	@ObjectPropertyChange
	public String name1 = "";
	@ObjectPropertyChange
	public String name2 = "";
	@ObjectPropertyChange
	public String street = "";
	@ObjectPropertyChange
	public String postalCode = "";
	@ObjectPropertyChange
	public String city = "";
	@ObjectPropertyChange
	public String mail = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateContactId(String contactId) {
		this.contactId = contactId;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** Company, or the names when there is no company: "ACME" or "John Smith". */
	public String fqName() {
		if (!StringUtils.isNullOrEmpty(company)) {
			return company;
		}
		return join(" ", name1, name2);
	}

	/** Name with city: "ACME, Berlin". */
	public String fqName2() {
		return join(", ", fqName(), city);
	}

	/** Name with full address: "ACME, Main St 1, 10115 Berlin". */
	public String fqName3() {
		return join(", ", fqName(), street, join(" ", postalCode, city));
	}

	private static String join(String sep, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (!StringUtils.isNullOrEmpty(p)) {
				if (sb.length() > 0) {
					sb.append(sep);
				}
				sb.append(p.trim());
			}
		}
		return sb.toString();
	}
}
