/*
 * Looks up the contact display name for a phone number through the contacts phone-lookup content
 * URI, using the application context held by AppContextHolder. Any failure during the query is
 * logged and the method returns null.
 */
package tiny.lib.phone.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import tiny.lib.log.LogUtils;
import tiny.lib.kt.ext.app.AppContextHolder;

public class PhoneBookUtils {
    
    public static String getContactNameByNumber(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String displayName = null;
        Cursor cursor = null;
        try {
            cursor = AppContextHolder.context.getContentResolver().query(uri, null, null, null, null);
            // Only the first matching row is read; no match, a null cursor or an exception all
            // leave the result null.
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

        } catch (Exception e) {
            LogUtils.log("PhoneBookUtils", "lookUpNameByNumber", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

}
