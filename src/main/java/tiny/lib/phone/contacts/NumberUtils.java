/*
 * Strips a phone number to dialable form with the platform's PhoneNumberUtils, letting null
 * through as null.
 */
package tiny.lib.phone.contacts;

import android.telephony.PhoneNumberUtils;

/**
 * Phone number helpers.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    /** The number with only its digits (and a leading '+'); keypad letters become digits. */
    public static String formatPhoneNumberToRaw(String number) {
        return number == null ? null : PhoneNumberUtils.normalizeNumber(number);
    }
}
