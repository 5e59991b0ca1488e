/*
 * Exposes what preference code needs from its host: preference lookup, manager and strings.
 */
package tiny.lib.misc.app;

import android.preference.Preference;
import android.preference.PreferenceManager;

public interface PreferenceHost {
    Preference findPreference(final CharSequence key);
    PreferenceManager getPreferenceManager();

    String getString(int id);
}
