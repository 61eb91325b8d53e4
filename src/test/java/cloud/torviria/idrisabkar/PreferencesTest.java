/*
 * Walks from the podcast list to the preferences screen and changes the play mode with real taps
 * on the preference row and its dialog. It then returns to the list and presses play on the first
 * episode. The served feed counts requests, so the test can check that the episode was fetched
 * exactly once and that the player stayed stopped.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import feed.FeedServer;

/** The play mode chosen on the preferences screen decides what the episode screen's play button does. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private FeedServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(new File("stubs/feed/files"));
        // A new host for each test, created after the server is up.
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        AppHost.stopServing(server);
    }

    @Test
    public void downloadChosenOnTheScreenMakesThePlayButtonDownload() throws Exception {
        Podcast25494 list = host.open(Podcast25494.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(host.idleUntil(() -> rows.getChildCount() > 0, 5000));

        shadowOf(list).clickMenuItem(R.id.preferences);
        host.idle();
        PodcastPreferences screen = host.controller(PodcastPreferences.class).get();
        assertEquals(screen.getString(R.string.options_menu_preferences),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // DEFAULT_PLAY_MODE is the preference key; its summary shows the chosen entry, which is
        // Stream before any change.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // A tap on the preference's row opens its dialog; a tap on the "Download" entry chooses it.
        fragment.getListView().getChildAt(0).performClick();
        host.idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Looks the entry up by its text, so the tap does not depend on the order of the entries.
        int download = Arrays.asList(mode.getEntries()).indexOf("Download");
        // Clicks the Download entry's child view at that position, as a tap would.
        entries.performItemClick(entries.getChildAt(download), download, download);
        host.idle();
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        // Home must finish the preferences screen, which returns to the list.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        rows.getChildAt(0).performClick();
        host.idle();
        String uri = Podcast25494_PlaylistManager.getCurrentPlaylist().getItem(0).uri;
        host.controller(Podcast25494_Episode.class).get().findViewById(R.id.play).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.idleUntil(() -> cache.isCached(uri), 5000));
        // The episode's path was requested exactly once, so play downloaded the file instead of
        // streaming it.
        assertEquals(1, server.getRequestCount(new URL(uri).getPath()));
        // In download mode, pressing play leaves the player stopped.
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
    }
}
