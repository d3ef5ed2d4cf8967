package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * State of an asynchronous SDS operation; Result is "Pending" until it ends ("Success" or an error text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationStatus {
	public String Id;
	public String Operation;
	public String Result;
}
