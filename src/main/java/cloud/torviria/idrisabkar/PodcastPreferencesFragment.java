package cloud.torviria.idrisabkar;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * This override sets the preference screen on the manager. The old root is detached first, and
     * a message is posted to bind it only when the root actually changed and the fragment is
     * ready.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen newRoot = this.a.a(d_3, b());
            android.support.v7.preference.d manager = this.a;
            PreferenceScreen oldRoot = manager.c;
            boolean screenChanged;
            if (newRoot != oldRoot) {
                if (manager.c != null) {
                    manager.c.l();
                }

                manager.c = newRoot;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            if (screenChanged && newRoot != null) {
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // Expects a ListPreference with key DEFAULT_PLAY_MODE in the preference XML; any other
        // type throws ClassCastException.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs =
                android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            // The listener is unregistered when paused and registered in onResume, so summaries
            // only update while the screen is visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set from the current entry when resuming, because changes made elsewhere
        // are not delivered while paused.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs =
                android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // Keys with no matching preference on this screen are ignored.
        Preference pref = a(key);
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.a(listPref.f());
            }
        }
    }
}
