package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An SDS customer (one per agent); a dealer's provider has the same form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
	public int Id;
	public String Name;
	public String ExternalId;
	public String ContactName;
	public String ContactEmail;
}
