/*
 * Builds a PreferenceManager in onCreate, inflates the preference screen from the annotated XML,
 * and binds that screen to a plain ListView in onCreateView. findPreference and
 * getPreferenceManager expose the result through PreferenceHost. Without an XML the dialog shows
 * an empty list, and findPreference returns null.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tiny.lib.misc.annotations.PreferenceResource;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.kt.ext.app.AppContextHolder;

/**
 * A dialog showing the preference screen of the XML named by the class's PreferencesXml or
 * PreferenceResource annotation.
 */
public class ExKtPreferenceDialogFragment extends DialogFragment implements PreferenceHost {
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        final PreferencesXml xml = getClass().getAnnotation(PreferencesXml.class);
        final PreferenceResource resource = getClass().getAnnotation(PreferenceResource.class);
        // PreferencesXml wins. Otherwise the PreferenceResource name is resolved to an id, and
        // with neither annotation the id stays 0, so no screen is inflated.
        final int xmlId = xml != null ? xml.value() : resource != null ? AppContextHolder.resourceId(resource.value()) : 0;
        if (xmlId != 0) {
            preferenceScreen = preferenceManager.inflateFromResource(getActivity(), xmlId, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        if (preferenceScreen != null) {
            // bind gives the list the screen's adapter and item click handling, so each preference
            // appears as a row.
            preferenceScreen.bind(list);
        }
        return list;
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // This returns null while no screen has been inflated, for instance when neither
        // annotation is present.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }
}
