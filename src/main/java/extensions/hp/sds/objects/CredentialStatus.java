package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Admin credentials state of a customer or device; the password itself is never returned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialStatus {
	public String UserName;
	public boolean PasswordSet;
	public Date LastModified;
}
