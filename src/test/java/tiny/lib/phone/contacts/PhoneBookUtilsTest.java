/*
 * Checks that looking up a contact's name by number gives null when the contacts provider refuses
 * the query. DeniedContacts is registered under the contacts authority; every query to it throws
 * SecurityException, and its other operations do nothing.
 */
package tiny.lib.phone.contacts;

import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.kt.ext.app.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookUtilsTest {

    /** The contacts provider as it answers an app without the contacts permission. */
    public static class DeniedContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query throws, whatever its URI or selection, so any lookup PhoneBookUtils
            // makes fails the same way.
            throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aDeniedContactsQueryAnswersNoName() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Queries the app's content resolver makes against ContactsContract.AUTHORITY now reach
        // DeniedContacts.
        Robolectric.setupContentProvider(DeniedContacts.class, ContactsContract.AUTHORITY);

        // The lookup must catch the SecurityException and answer null rather than let it
        // propagate.
        assertNull(PhoneBookUtils.getContactNameByNumber("5551234"));
    }
}
