/*
 * Gives subclasses a private SharedPreferences file named by getPreferencesFileName(). It is
 * opened on the first getSharedPreferences() call and the same object is returned after that.
 */
package tiny.lib.misc.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in a preferences file whose name the subclass gives.
 */
public abstract class BasePreferences {
    private final Context context;
    private SharedPreferences preferences;

    public BasePreferences(Context context) {
        this.context = context;
    }

    public abstract String getPreferencesFileName();

    public SharedPreferences getSharedPreferences() {
        // Opened once, so getPreferencesFileName() is read only on this first call and a later
        // change of name has no effect.
        if (preferences == null) {
            preferences = context.getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
