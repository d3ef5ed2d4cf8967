package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A connector installed at the customer's site, as the SDS cloud lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Connector {
	public String Id;
	public String Name;
	public String Status;
}
