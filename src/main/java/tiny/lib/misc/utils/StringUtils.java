/*
 * Emptiness and blank checks that treat null as empty, so callers need no separate null test.
 */
package tiny.lib.misc.utils;

/** Null-safe checks on character sequences. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True when s holds at least one character that is not white space. */
    public static boolean hasText(CharSequence s) {
        if (s != null) {
            // Stops at the first character that is not white space; an empty sequence, or one of
            // only spaces and tabs, falls through to false.
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
