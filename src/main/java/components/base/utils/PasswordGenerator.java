package components.base.utils;

import java.security.SecureRandom;

/**
 * Random one-time passwords (sent by mail or SMS for a second login step). Letters and digits
 * that are easy to confuse (0/O, 1/l/I) are left out.
 */
public class PasswordGenerator {

	private static final char[] CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
	private final SecureRandom random = new SecureRandom();
	private final int minLength;
	private final int maxLength;

	public PasswordGenerator(int minLength, int maxLength) {
		this.minLength = Math.max(1, minLength);
		this.maxLength = Math.max(this.minLength, maxLength);
	}

	public char[] generatePassword() {
		char[] pw = new char[minLength + random.nextInt(maxLength - minLength + 1)];
		for (int i = 0; i < pw.length; i++)
			pw[i] = CHARS[random.nextInt(CHARS.length)];
		return pw;
	}
}
