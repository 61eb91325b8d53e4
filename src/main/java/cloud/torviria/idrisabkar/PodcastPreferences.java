/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button, and a
 * static helper that reads the default play mode other code uses. The helper reads the same
 * default shared preferences key that the fragment's list preference edits.
 */
package cloud.torviria.idrisabkar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored; a stored value must be a PlayMode name, or
     * valueOf throws IllegalArgumentException.
     */
    static public PlayMode getPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;

        SharedPreferences prefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String value = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(value);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Puts the fragment into the layout's content container each time the activity is created.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar is optional; without one, whatever support action bar the theme provides is
        // configured instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button just closes this screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called after super.onStop so that cleanup runs once the activity is stopped.
        ActivityCleanup.onActivityStopped(this);
    }
}
