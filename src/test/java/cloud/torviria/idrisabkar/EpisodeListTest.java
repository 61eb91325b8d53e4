/*
 * Tests the episode list screen against a copy of the sample feed in a temporary folder, which the
 * FeedServer serves. The copy lets a test rewrite or break the feed without touching the stubs.
 * Each test opens Podcast25494 through AppHost, waits with settle, and reads the titles of the
 * rows laid out on screen. Assertions cover the saved playlist JSON, the server's request counts,
 * error broadcasts and the refresh item's action view.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.FeedServer;

/** The episode list: the feed becomes the playlist, is saved, reloaded and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    /**
     * The playlist the app keeps in its files directory: a JSON object with a "timestamp" and an
     * "items" array of entries with "title".
     */
    private static final String FILE = "Podcast25494_playlist.json";
    /**
     * The error action is this prefix plus "broadcast.ERROR", while its STATUS extra uses a
     * different prefix, without ".Podcast25494".
     */
    private static final String PLAYLIST_MANAGER = "cloud.torviria.idrisabkar.Podcast25494.PlaylistManager.";
    /**
     * The titles in the order the rows show them; the refresh test swaps the middle one.
     */
    private static final List<String> EPISODES =
            Arrays.asList("Episode 3: Tides & Currents", "Episode 2: Rivers", "Episode 1: Rain");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private File feed;
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        feed = new File(folder.getRoot(), "feed.xml");
        Files.copy(new File("stubs/feed/files/feed.xml").toPath(), feed.toPath());
        // Serving the temporary folder makes "/feed.xml" the copy above.
        server = AppHost.serve(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        AppHost.stopServing(server);
    }

    @Test
    public void firstStartFetchesAndSavesTheFeedAndASecondStartShowsTheSavedList() throws Exception {
        final Podcast25494 first = host.open(Podcast25494.class);
        settle(() -> rows(first).size() == 3 && app.getFileStreamPath(FILE).exists());
        assertEquals(EPISODES, rows(first));
        // One fetch of the feed for the first start.
        assertEquals(1, server.getRequestCount("/feed.xml"));
        JSONArray items = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8)).getJSONArray("items");
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) saved.add(items.getJSONObject(i).getString("title"));
        assertEquals(EPISODES, saved);

        // Destroys the first screen so the second open starts fresh and must read the saved file.
        host.controller(Podcast25494.class).pause().stop().destroy();
        host.idle();
        final Podcast25494 second = host.open(Podcast25494.class);
        settle(() -> rows(second).size() == 3);
        assertEquals(EPISODES, rows(second));
        // The count for all paths is still 1, so the second start requested nothing at all.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheProgressViewWhileItRuns() throws Exception {
        Podcast25494 activity = start();
        // Changes "Rivers" to "Lakes" in the served feed, so the refreshed list shows whether it
        // was fetched again.
        write(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8).replace("Rivers", "Lakes"));
        final MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the item carries an action view as its progress indicator, and
        // it is cleared when the refresh ends.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        settle(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(2, server.getRequestCount("/feed.xml"));
        assertEquals(Arrays.asList(EPISODES.get(0), "Episode 2: Lakes", EPISODES.get(2)), rows(activity));
    }

    @Test
    public void tappingARowOpensTheEpisodeScreenOnThatEpisode() {
        Podcast25494 activity = start();
        // Position 1 is the second row, "Episode 2: Rivers"; start has already laid all three rows
        // out, so the holder is there.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.idle();
        Podcast25494_Episode episode = host.controller(Podcast25494_Episode.class).get();
        assertEquals(EPISODES.get(1), ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    /** A malformed feed, then an unreachable one: ERROR_EXPANDING, the progress view goes, the list stays. */
    @Test
    public void aFeedThatCannotBeReadEndsTheRefreshWithErrorExpanding() throws Exception {
        Podcast25494 activity = start();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("cloud.torviria.idrisabkar.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        final MenuItem refresh = refreshItem(activity);

        // Truncated XML: the rss, channel and item are never closed.
        write("<?xml version=\"1.0\"?><rss><channel><item><title>Broken");
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        settle(() -> errors.size() == 1);
        assertEquals(Arrays.asList("ERROR_EXPANDING"), errors);
        assertNull(MenuItemCompat.getActionView(refresh));

        // With the server stopped the next fetch cannot connect, which must end in the same error
        // status.
        server.stop();
        activity.onOptionsItemSelected(refresh);
        settle(() -> errors.size() == 2);
        assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR_EXPANDING"), errors);
        assertNull(MenuItemCompat.getActionView(refresh));
        // After two failed refreshes the earlier rows are still shown.
        assertEquals(EPISODES, rows(activity));
    }

    @Test
    public void aSavedListOlderThanADayIsFetchedAgain() throws Exception {
        // 25 * 3600000 ms is 25 hours, past the one-day age, so this saved list must be replaced
        // by a fetch.
        JSONObject stale = new JSONObject().put("timestamp", System.currentTimeMillis() - 25 * 3600000L)
                .put("items", new JSONArray().put(new JSONObject()
                        .put("uri", "http://podcast.example.com/old.mp3").put("title", "Old").put("type", "REMOTE_FILE")));
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(stale.toString().getBytes(StandardCharsets.UTF_8));
        }
        Podcast25494 activity = start();
        // The single "Old" entry is gone, and exactly one fetch brought in the feed's three
        // episodes.
        assertEquals(EPISODES, rows(activity));
        assertEquals(1, server.getRequestCount("/feed.xml"));
    }

    /** The feed is fetched on the manager's own thread, which AppHost's quiet time does not wait for. */
    private void settle(BooleanSupplier done) {
        // The 10000 is quiet time: polling stops once done holds, after 10 s with nothing
        // happening, or at AppHost's 20 s limit. The idle after it then runs whatever the result
        // posted.
        host.idleUntil(done, 10000);
        host.idle();
    }

    private Podcast25494 start() {
        final Podcast25494 activity = host.open(Podcast25494.class);
        settle(() -> rows(activity).size() == 3);
        return activity;
    }

    private void write(String text) throws Exception {
        Files.write(feed.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static RecyclerView list(Podcast25494 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static MenuItem refreshItem(Podcast25494 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Reads only the children laid out on screen, which here are all three rows.
     */
    private static List<String> rows(Podcast25494 activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }
}
