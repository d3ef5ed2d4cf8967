package components.base.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small crypto helpers: password based encryption of stored values (AES-GCM with a key derived
 * from the pass phrase by PBKDF2), HMAC digests and random printable tokens.
 */
public class Utils {

	private static final SecureRandom random = new SecureRandom();
	private static final byte[] SALT = "components.base.cipher".getBytes(StandardCharsets.UTF_8);
	private static final Map<String, SecretKeySpec> keys = new ConcurrentHashMap<>();
	private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static SecretKeySpec key(String passPhrase) throws GeneralSecurityException {
		SecretKeySpec k = keys.get(passPhrase);
		if (k == null) {
			PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), SALT, 65536, 128);
			k = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
			keys.put(passPhrase, k);
		}
		return k;
	}

	/** Encrypts data; the result is the 12-byte IV followed by the AES-GCM cipher text. */
	public static byte[] passwordEncrypt(String passPhrase, byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key(passPhrase), new GCMParameterSpec(128, iv));
		byte[] enc = c.doFinal(data);
		return ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array();
	}

	/** Reverses passwordEncrypt; throws when the data was not made with this pass phrase. */
	public static byte[] passwordDecrypt(String passPhrase, byte[] crypted) throws GeneralSecurityException {
		if (crypted == null || crypted.length < 12 + 16)
			throw new GeneralSecurityException("Not an encrypted value");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key(passPhrase), new GCMParameterSpec(128, crypted, 0, 12));
		return c.doFinal(crypted, 12, crypted.length - 12);
	}

	/** HMAC of the text with the key (e.g. "HmacMD5", "HmacSHA256"), as lower-case hex. */
	public static String hmacDigest(String text, String key, String algorithm) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("HMAC " + algorithm + " failed", e);
		}
	}

	/** length random letters and digits (ASCII bytes). */
	public static byte[] randomByteString(int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length()));
		return b;
	}
}
