/*
 * Drives four list and view features of the app under Robolectric and checks their visible
 * results. The inset layouts are inflated, laid out and drawn into bitmaps so their pixel colours
 * can be tested. The track info, ringtone and share tests open the podcast list against a local
 * FeedServer and fire context items by group and row. They then wait on the shared AppHost for a
 * dialog, a local broadcast, a cached file or a started activity. Each test that serves files
 * stores its FeedServer in the server field, and tearDown closes the host before stopping that
 * server.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import feed.FeedServer;

/** Inset views, track info, ringtone and share, each through its own handler or intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Application context used for inflating, file paths, permissions, broadcasts and reading
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private FeedServer server;
    /**
     * Prefix of the local broadcast actions the ringtone work reports; the receiver strips it, so
     * heard holds bare suffixes such as RINGTONE_SET.
     */
    private static final String RINGTONE = "cloud.torviria.idrisabkar.SetRingtoneService.";

    @After
    public void tearDown() throws Exception {
        host.close();
        AppHost.stopServing(server);
    }

    @Test
    public void insetViewsPaintTheirDrawableInTheInsetBandsOnly() {
        View root = LayoutInflater.from(app).inflate(R.layout.scrim_insets_example, null);
        // Exact specs fix the root at 300 by 600, so child sizes do not depend on the test
        // device's screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Without a layout pass the children keep width and height 0, and Bitmap.createBitmap
        // would throw on a zero size.
        root.layout(0, 0, 300, 600);
        // Rect arguments are left, top, right, bottom: bands 10 wide on the left, 20 high on top,
        // 30 wide on the right and 40 high at the bottom.
        Rect insets = new Rect(10, 20, 30, 40);
        ((ScrimInsetsFrameLayout) root.findViewById(R.id.scrim_frame)).fitSystemWindows(insets);
        ((ScrimInsetsLinearLayout) root.findViewById(R.id.scrim_linear)).fitSystemWindows(insets);
        ((ScrimInsetsRelativeLayout) root.findViewById(R.id.scrim_relative)).fitSystemWindows(insets);
        // ids and colours are paired by index: the frame is expected to paint red, the linear
        // layout green and the relative layout blue.
        int[] ids = {R.id.scrim_frame, R.id.scrim_linear, R.id.scrim_relative}, colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < ids.length; i++) {
            View view = root.findViewById(ids[i]);
            int w = view.getWidth(), h = view.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The class's native graphics mode makes draw produce real pixels, so getPixel returns
            // what the view painted.
            view.draw(new Canvas(bitmap));
            // Each point sits inside one band: y 10 in the 20-high top, y h-20 in the 40-high
            // bottom, x 5 in the 10-wide left and x w-15 in the 30-wide right.
            for (int[] p : new int[][] {{w / 2, 10}, {w / 2, h - 20}, {5, h / 2}, {w - 15, h / 2}}) {
                assertEquals(colours[i], bitmap.getPixel(p[0], p[1]));
            }
            // The centre lies outside every band, so the drawable must not cover the content area.
            assertNotEquals(colours[i], bitmap.getPixel(w / 2, h / 2));
        }
    }

    @Test
    public void trackInfoShowsTheStreamsSongAndListeners() throws Exception {
        // The status fields line up with the assertions below by value: 12 listeners, 40 peak, 100
        // maximum, 9 unique, 128 kbps, and the last field is the song.
        Podcast25494 list = openStreamList("12,1,40,100,9,128,Song Title");
        // This context item, group 6 on row 0, is the one after which the test expects the track
        // info dialog.
        list.onContextItemSelected(contextItem(6, 0));
        View dialog = trackInfo(list);
        // The dialog's lines are joined with the platform separator, so the expected strings are
        // built with it.
        String nl = System.getProperty("line.separator");
        // Live is the title written into the saved playlist; the song from the status page follows
        // after a blank line.
        assertEquals("Live" + nl + nl + "Song Title", text(dialog, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutStatusPageShowsTheTitleAndIsNotFetchedAgain() throws Exception {
        // With null no 7.html exists, so the status request finds nothing.
        Podcast25494 list = openStreamList(null);
        for (int ask = 1; ask <= 2; ask++) {
            list.onContextItemSelected(contextItem(6, 0));
            View dialog = trackInfo(list);
            assertEquals("Live", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // Cancelling lets the second round's trackInfo find a new showing dialog rather than
            // the old one.
            ShadowDialog.getLatestDialog().cancel();
        }
        // Both asks together made a single request for the page, so the missing status is not
        // fetched again on the second ask.
        assertEquals(1, server.getRequestCount("/7.html"));
    }

    @Test
    public void setAsRingtoneUsesTheDownloadedFileOrReportsAnError() throws Exception {
        serve(new File("stubs/feed/files"));
        Podcast25494 list = openList();
        // Storage permission and a mounted external storage state are set before the ringtone
        // action is sent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sets the list's ringtoneAllowed field so the ringtone context item is acted on.
        allow(list, "ringtoneAllowed");
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without the prefix, e.g. RINGTONE_SET or ERROR.
                heard.add(intent.getAction().substring(RINGTONE.length()));
            }
        }, filter);
        AudioItem episode = Podcast25494_PlaylistManager.getCurrentPlaylist().getItem(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The test waits below until row 0's episode is cached, because the ringtone is compared
        // with the downloaded file.
        list.onContextItemSelected(contextItem(12, 0));
        assertTrue(host.idleUntil(() -> cache.isCached(episode.uri), 5000));

        list.onContextItemSelected(contextItem(1, 0));
        // One broadcast is expected per ringtone request; the wait ends when the first arrives or
        // fails after 5 seconds.
        assertTrue(host.idleUntil(() -> heard.size() == 1, 5000));
        assertEquals("RINGTONE_SET", heard.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must resolve to content equal byte for byte to the cached
        // episode file.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(Paths.get(cache.getFilePath(episode.uri))), in.readAllBytes());
        }

        // Row 1 was never downloaded, so this request must broadcast ERROR and leave the ringtone
        // from the first request in place.
        list.onContextItemSelected(contextItem(1, 1));
        assertTrue(host.idleUntil(() -> heard.size() == 2, 5000));
        assertEquals("ERROR", heard.get(1));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackDescriptionOrTheThemeColourName() throws Exception {
        serve(new File("stubs/feed/files"));
        Podcast25494 list = openList();
        // Sets the list's shareAllowed field so the share context item is acted on.
        allow(list, "shareAllowed");
        list.onContextItemSelected(contextItem(4, 0));
        // The shared text is row 0's episode title and date followed by its address.
        assertEquals("Listening to Episode 3: Tides & Currents (Jun 3, 2024) http://podcast.example.com/episodes/ep3.mp3",
                sentText());
        // With no current track, the options menu's share falls back to the theme colour's name.
        shadowOf(list).clickMenuItem(R.id.share);
        String text = sentText();
        // Passing text as the message shows the actual string when it does not match # plus six
        // uppercase hex digits.
        assertTrue(text, text.matches("Listening to #[0-9A-F]{6}"));
    }

    private String sentText() {
        // Each call takes the next queued started activity, so consecutive calls read the shares
        // in the order they were sent.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Serves a stream's status page (none if null) and opens the list on a saved playlist of that stream. */
    private Podcast25494 openStreamList(String statusLine) throws Exception {
        // A fresh temporary folder for each call keeps one test's status page away from the
        // others.
        File folder = temp.newFolder();
        if (statusLine != null) write(new File(folder, "7.html"), "<html><body>" + statusLine + "</body></html>");
        serve(folder);
        // The saved playlist is stamped with the current time and holds one STREAM item at this
        // server's port; it is written before openList so the list starts from it.
        write(new File(app.getFilesDir(), "Podcast25494_playlist.json"), "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"id\":\"live\",\"items\":[{\"uri\":\"http://127.0.0.1:" + server.getPort()
                + "/stream\",\"title\":\"Live\",\"type\":\"STREAM\"}]}");
        return openList();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(File folder) throws Exception {
        // Kept in the field so tearDown can stop it and tests can read its port and request
        // counts.
        server = AppHost.serve(folder);
    }

    private Podcast25494 openList() {
        Podcast25494 list = host.open(Podcast25494.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Returns only after the RecyclerView has at least one row, and fails after 5 seconds.
        assertTrue(host.idleUntil(() -> rows.getChildCount() > 0, 5000));
        return list;
    }

    /** A context menu item as the list's menu hands it: its group, and the row as its id. */
    private static RoboMenuItem contextItem(int group, int index) {
        // The constructor's argument becomes the item id, which carries the row index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Turns on a context action no menu offers today. */
    private static void allow(Podcast25494 list, String flag) throws ReflectiveOperationException {
        // getDeclaredField throws if the field is renamed, so such a change fails the test at
        // once.
        Field field = Podcast25494.class.getDeclaredField(flag);
        field.setAccessible(true);
        field.setBoolean(list, true);
    }

    private View trackInfo(Podcast25494 list) {
        // Waits for the list's showingTrackInfo flag, then idles once more so pending work runs
        // before the latest dialog is checked.
        assertTrue(host.idleUntil(() -> list.showingTrackInfo, 5000));
        host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The decor view holds the dialog's whole hierarchy, so text can look up its TextViews by
        // id.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
