package components.common.backend.login;

/**
 * How a user logs in: password only, or with a second one-time password by mail or SMS.
 */
public enum LoginTypes {
	password(0, "Password"),
	emailPassword(1, "Password and eMail code"),
	smsPassword(2, "Password and SMS code");

	private final int value;
	private final String displayName;

	LoginTypes(int value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public int getValue() {
		return value;
	}

	public String getDisplayName() {
		return displayName;
	}
}
