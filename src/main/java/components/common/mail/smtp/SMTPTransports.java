package components.common.mail.smtp;

/**
 * How the SMTP connection is secured: not at all, SSL from the start, or STARTTLS.
 */
public enum SMTPTransports {
	plain(0), SSL(1), STARTTLS(2);

	private final int value;

	SMTPTransports(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public static SMTPTransports get(int value) {
		for (SMTPTransports t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return plain;
	}
}
