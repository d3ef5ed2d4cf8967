/*
 * Maps each stored int to the javax.mail protocol and to the security and login settings that
 * MailStore applies when it builds its session properties.
 */
package components.common.mail.store;

/**
 * Mail store access: protocol, SSL from the start, STARTTLS (0 none, 1 if offered, 2 required)
 * and OAuth2 login (tokens of a tenant instead of a password).
 */
public enum MailStoreTypes {
	POP3(0, "pop3", false, 0, false),
	POP3_SSL(1, "pop3", true, 0, false),
	POP3_TLS(2, "pop3", false, 1, false),
	/**
	 * Despite the SSL in the name, this is a plain connect plus required STARTTLS, not SSL from
	 * the start.
	 */
	POP3_TLS_SSL(3, "pop3", false, 2, false),
	IMAP(4, "imap", false, 0, false),
	IMAP_SSL(5, "imap", true, 0, false),
	IMAP_TLS(6, "imap", false, 1, false),
	IMAP_TLS_SSL(7, "imap", false, 2, false),
	/**
	 * The OAuth2 types connect with SSL from the start and log in with XOAUTH2.
	 */
	O365_IMAP(8, "imap", true, 0, true),
	O365_POP(9, "pop3", true, 0, true);

	private final int value;
	private final String protocol;
	private final boolean ssl;
	private final int startTls;
	private final boolean oAuth;

	MailStoreTypes(int value, String protocol, boolean ssl, int startTls, boolean oAuth) {
		this.value = value;
		this.protocol = protocol;
		this.ssl = ssl;
		this.startTls = startTls;
		this.oAuth = oAuth;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isSsl() {
		return ssl;
	}

	public int getStartTls() {
		return startTls;
	}

	public boolean isOAuth() {
		return oAuth;
	}

	public boolean isImap() {
		return "imap".equals(protocol);
	}

	public static MailStoreTypes get(int value) {
		for (MailStoreTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		// Unknown values fall back to POP3, the plain, password-based type.
		return POP3;
	}
}
