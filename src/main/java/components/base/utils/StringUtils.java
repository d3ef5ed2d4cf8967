package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Also "0" counts as empty (an unset id). */
	public static boolean isNullOrEmpty0(String s) {
		return isNullOrEmpty(s) || s.equals("0");
	}

	/** Also "?" counts as empty: the placeholder SOAP clients send for an unset value. */
	public static boolean isNullOrEmptySOAP(String s) {
		return isNullOrEmpty(s) || s.trim().isEmpty() || s.trim().equals("?");
	}

	/** Equal texts, where null and "" are the same. */
	public static boolean isEqualText(String a, String b) {
		return Objects.equals(a == null ? "" : a, b == null ? "" : b);
	}

	/** Case-insensitive (also for non-ASCII letters) full match; false for null. */
	public static boolean matchesUC(String value, String regex) {
		return value != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches();
	}

	/** Removes suffix once from the end, if the text ends with it ("a,b," -> "a,b"). */
	public static String removeLastChar(String s, String suffix) {
		return s != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/** Pads on the left with pad up to length; null counts as "". */
	public static String padLeft(String s, String pad, int length) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length)
			sb.insert(0, pad);
		return sb.toString();
	}

	/** Pads with blanks on the right up to length; null counts as "". */
	public static String padRight(String s, int length) {
		s = s == null ? "" : s;
		return length <= s.length() ? s : s + " ".repeat(length - s.length());
	}

	/** Compact timestamp for file names, e.g. 20240131_235959. */
	public static String FormatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/** Timestamp with milliseconds for unique file names, e.g. 20240131235959123. */
	public static String FormatDateTimeLong(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
	}

	public static String getUUDIString() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Compares dotted version strings part by part as numbers ("2.10" > "2.9"); missing or
	 * non-numeric parts count as 0. Returns <0, 0 or >0.
	 */
	public static int compareVersionStrings(String v1, String v2) {
		String[] a = isNullOrEmpty(v1) ? new String[0] : v1.trim().split("[.\\-_ ]");
		String[] b = isNullOrEmpty(v2) ? new String[0] : v2.trim().split("[.\\-_ ]");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Long.compare(number(a, i), number(b, i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		if (i >= parts.length)
			return 0;
		String digits = parts[i].replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
	}
}
