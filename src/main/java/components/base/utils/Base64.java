package components.base.utils;

/** Base64 of the update server's answers; line breaks and blanks in the text are ignored. */
public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.trim());
	}
}
