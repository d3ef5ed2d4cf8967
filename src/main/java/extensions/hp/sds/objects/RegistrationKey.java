package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Key with which a connector registers itself for a customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationKey {
	public String Value;
	public Date Expires;
}
