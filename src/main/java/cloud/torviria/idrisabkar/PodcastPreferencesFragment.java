/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to its
 * chosen entry. The change listener is registered only between onResume and onPause, and the play
 * mode summary is refreshed on every resume to catch changes made while paused.
 */
package cloud.torviria.idrisabkar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Looked up by the same key that PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Unregistered while paused so changes are not handled while the screen is not
            // visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the stored value to match one of the list's entries, because getEntry would
        // otherwise return null.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // Keys not on this screen give null and are ignored; only list preferences have their
        // summary updated.
        Preference pref = findPreference(key);
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
    }
}
