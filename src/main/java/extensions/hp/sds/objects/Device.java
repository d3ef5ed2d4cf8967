package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device the customer's connector registered in SDS.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
	public String Id;
	public String SerialNumber;
	public String MacAddress;
	public String IpAddress;
	public String Model;
	public String Status;
}
