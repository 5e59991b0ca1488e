package fennevio.apps.undelete.storage.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import tiny.lib.misc.utils.StringUtils;

/**
 * Some helpers for common charset and string manipulations
 */
public final class CharsetUtils {
	private CharsetUtils() {
	}

	private static Charset utf8 = null;
	private static Charset latin1 = null;

	/**
	 * Prepares and returns UTF-8 Charset
	 * @return UTF-8 or default system Charset.
	 */
	public static Charset getUtf8() {
		if (utf8 != null)
			return utf8;
		Charset r = null;
		try {
			if (Charset.isSupported("UTF-8"))
				r = Charset.forName("UTF-8");
		} catch (Exception ignored) {}
		if (r == null)
			r = Charset.defaultCharset();
		return (utf8 = r);
	}

	/**
	 * Prepares and returns ISO-8859-1 Charset
	 * @return ISO-8859-1 or default system Charset.
	 */
	public static Charset getLatin1() {
		if (latin1 != null)
			return latin1;
		Charset r = null;
		try {
			if (Charset.isSupported("ISO-8859-1"))
				r = Charset.forName("ISO-8859-1");
		} catch (Exception ignored) {}
		if (r == null)
			r = Charset.defaultCharset();
		return (latin1 = r);
	}

	/**
	 * Appends any non-empty strings to first argument
	 * @param s0 String to append values to.
	 * @param divider What to insert before each value, except first
	 * @param values Values to append
	 * @return true if at least one string has been appended, else false
	 */
	public static boolean appendNonEmpty(StringBuilder s0, final String divider, String... values) {
		boolean r = false;
		for (String s : values) {
			if (StringUtils.isNotEmpty(s)) {
				if (r)
					s0.append(divider);
				s0.append(s);
				r = true;
			}
		}
		return r;
	}

	/**
	 * Extract string from byte array using UTF-8 charset
	 * @param bytes Array of bytes
	 * @param offset Starting offset
	 * @param length Max length
	 * @return String if extracted or null otherwise
	 */
	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		try {
			CharBuffer cb = getUtf8().decode(
					ByteBuffer.wrap(bytes, offset, length));
			return cb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Extract string from byte array using provided charset
	 * @param cs Charset to use, UTF-8 if null
	 * @param bytes Array of bytes
	 * @param offset Starting offset
	 * @param length Max length
	 * @return String if extracted or null otherwise
	 */
	public static String decodeWith(Charset cs, byte[] bytes, int offset, int length) {
		try {
			CharBuffer cb = (cs != null ? cs : getUtf8()).decode(
					ByteBuffer.wrap(bytes, offset, length));
			return cb.toString();
		} catch (Exception e) {
			return null;
		}
	}

}
