package extensions.kyocera.kfs.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the KFS API login; the token authorizes the following calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
	public Status status = new Status();
	public String accessToken;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Status {
		public int code;
		public String message;
	}
}
