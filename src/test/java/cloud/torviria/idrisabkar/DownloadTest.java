/*
 * Drives the episode screen, AudioCacheService and AudioService through AppHost, with the feed and
 * episode requests routed by the http proxy properties. openEpisode registers a local broadcast
 * receiver and a text watcher that fill statuses, progress and texts, so it must run before play
 * or any assertion on them. serveOther can take over the proxy with a server that sends slow audio
 * or an HTML page. tearDown closes the host, which destroys the services and clears the app's
 * static state, then stops every server a test started.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cloud.torviria.idrisabkar.CacheItem.Status.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import feed.FeedServer;

/** An episode downloads with progress, is cancelled or deleted, and the cache survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String EP3 = "http://podcast.example.com/episodes/ep3.mp3", EP2 = EP3.replace("ep3", "ep2"); // rows 1, 2
    /**
     * EXTRA is the prefix for every extra key read below, for example EXTRA + "FROM_URI" and EXTRA
     * + "PROGRESS_BYTES".
     */
    static final String EXTRA = "cloud.torviria.idrisabkar.extra.", ACTION_DOWNLOAD = "cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD";
    static final File FILES = new File("stubs/feed/files");
    /**
     * 8 << 20 is 8,388,608 bytes. serveOther sends it as 2048 writes of 4096 bytes with a 20 ms
     * pause after each, which takes at least about 41 seconds. So a download from it is still
     * running when the cancel test acts.
     */
    static final int SLOW_LENGTH = 8 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the restart test replaces it with a fresh AppHost.
     */
    private AppHost host = new AppHost();
    private FeedServer feed;
    /**
     * Set only by serveOther, and otherwise null, which tearDown checks.
     */
    private HttpServer proxyServer;
    /**
     * Only status changes whose FILE extra equals EP3 are recorded, in the order they arrive.
     */
    private final List<CacheItem.Status> statuses = new CopyOnWriteArrayList<>(); // of EP3
    private final List<Intent> progress = new CopyOnWriteArrayList<>();
    private final List<String> texts = new CopyOnWriteArrayList<>(); // the episode's status line

    @Before
    public void setUp() throws Exception {
        feed = AppHost.serve(FILES);
        // commit writes the preference synchronously, so it is in place before any screen reads it
        // and pressing play downloads before playing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Close the host first so the activities and services end while the servers they may be
        // talking to still run.
        host.close();
        AppHost.stopServing(feed);
        if (proxyServer != null) {
            // stop does not end the cached thread pool that serveOther made; shutdownNow
            // interrupts any handler still in its write-and-sleep loop.
            proxyServer.stop(0);
            ((ExecutorService) proxyServer.getExecutor()).shutdownNow();
        }
    }

    @Test
    public void playInDownloadModeDownloadsTheEpisodeWithProgressAndThenPlaysTheFile() throws Exception {
        Podcast25494_Episode episode = openEpisode(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        play(episode);
        // The second argument is the quiet time, not a deadline. idleUntil gives up after 3000 ms
        // with nothing happening, or after 20 s in all. The cache file appearing marks the end of
        // the download.
        assertTrue(host.idleUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 3000));

        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FILES, "episodes/ep3.mp3").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(EP3)).toPath()));
        // An exact list, so an extra or repeated status change fails the test.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        Intent last = progress.get(progress.size() - 1);
        // Joins both extras into one string so a failure shows both; the last progress broadcast
        // must report 11952 bytes of 11952.
        assertEquals("11952 of 11952", last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) + " of " + last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The size is formatted the way the app formats it, so the expected status line matches
        // for any locale.
        String size = Formatter.formatShortFileSize(app, 11952);
        assertTrue(texts.toString(), texts.contains(str(R.string.downloading_x_of_y_bytesize, size, size)));
        assertEquals(str(R.string.status_downloaded), status(episode));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(EP3));
        assertEquals(DOWNLOADED, saved.getStatus(EP3));

        // The second press finds the file cached, so AudioService plays it. The QUEUED count below
        // stays at 1, which shows that no second download was queued.
        play(episode);
        host.idle();
        assertTrue(host.service(AudioService.class).isPlayingCachedFile());
        assertEquals(1, statuses.stream().filter(s -> s == QUEUED).count());
    }

    @Test
    public void aDownloadFinishedBeforeAnyScreenOpensStaysInTheCache() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download starts from the service's DOWNLOAD intent while no activity is open;
        // AppHost's idle loop delivers it to onStartCommand.
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EP3));
        assertTrue(host.idleUntil(() -> cache.getStatus(EP3) == DOWNLOADED, 3000));

        // audio_cache.dat exists by now, so openEpisode also waits for the LOADED broadcast before
        // it taps the row.
        Podcast25494_Episode episode = openEpisode(0);
        assertTrue(cache.isCached(EP3));
        assertEquals(str(R.string.status_downloaded), status(episode));
    }

    @Test
    public void cancelDownloadItemStopsTheRunningDownload() throws Exception {
        Podcast25494_Episode episode = openEpisode(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The feed is already loaded through the feed server; only the episode request after this
        // goes to the slow audio server.
        serveOther(false);
        play(episode);
        // Two progress broadcasts mean bytes have arrived and the download is still under way.
        assertTrue(host.idleUntil(() -> progress.size() >= 2, 5000));
        // The downloaded amount is filled with ".+" so any value matches, while the total must be
        // SLOW_LENGTH formatted; the size text is used unescaped in the pattern.
        String during = str(R.string.downloading_x_of_y_bytesize, ".+", Formatter.formatShortFileSize(app, SLOW_LENGTH));
        assertTrue(status(episode), status(episode).matches(during));
        Notification shown = downloadNotification();
        // The progress maximum is the Content-Length that serveOther sends, SLOW_LENGTH.
        assertEquals(SLOW_LENGTH, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        contextItem(episode, R.string.audio_context_menu_cancel_download);
        assertTrue(host.idleUntil(() -> cache.getStatus(EP3) == CANCELLED, 3000));
        // A further idle lets the screen react to the CANCELLED broadcast before its status line
        // is read.
        host.idle();
        assertEquals(str(R.string.status_cancelled), status(episode));
        assertFalse(new File(cache.getFilePath(EP3)).exists());
        // Neither the finished file nor a partial ".part" file may be left behind.
        assertFalse(new File(cache.getFilePath(EP3) + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteItemRemovesTheDownloadedFile() throws Exception {
        Podcast25494_Episode episode = openEpisode(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EP3));
        // Waits for isCached rather than a status, because that is what the delete item below acts
        // on.
        assertTrue(host.idleUntil(() -> cache.isCached(EP3), 3000));
        File file = new File(cache.getFilePath(EP3));
        assertTrue(file.exists());

        contextItem(episode, R.string.audio_context_menu_delete);
        String deleted = str(R.string.downloaded_file_deleted);
        // The toast is the only sign that the delete finished, so the wait polls the text of the
        // latest one.
        assertTrue(host.idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EP3));
        // After a delete the episode goes back to READY, not to an absent entry.
        assertEquals(READY, cache.getStatus(EP3));
        assertEquals(str(R.string.status_deleted), status(episode));
        // Advances the main looper's clock by 4.6 seconds so that delayed work posted by the
        // screen runs; the "deleted" line is then replaced by READY's empty line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals("", status(episode)); // READY's line
    }

    @Test
    public void cacheIsSavedOnStopAndReloadedAfterARestartWithThePodcastCacheMergedIn() throws Exception {
        // An old-format cache file, Podcast25494_cache.dat, is written by hand with ep2 marked
        // DOWNLOADED and retained, and the file copied to the cache directory.
        File ep2 = new File(new AudioCacheMap(1, null).getDirectory(), "ep2.mp3");
        ep2.getParentFile().mkdirs();
        Files.copy(new File(FILES, "episodes/ep2.mp3").toPath(), ep2.toPath());
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setFilePath(EP2, ep2.getPath());
        older.setRetained(EP2, true);
        older.setStatus(EP2, DOWNLOADED);
        older.writeTo(app.getFileStreamPath("Podcast25494_cache.dat"));

        openEpisode(1);
        // The app reads the old file and deletes it. Its entry must then show in the service's
        // cache, yet nothing is written to audio_cache.dat until an activity stops.
        assertTrue(host.idleUntil(() -> !app.getFileStreamPath("Podcast25494_cache.dat").exists(), 3000));
        assertTrue(host.service(AudioCacheService.class).isCached(EP2));
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        // Destroying the episode screen is what makes the cache get saved.
        host.controller(Podcast25494_Episode.class).pause().stop().destroy();
        assertTrue(host.idleUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 3000));

        // close clears the static singletons, so the new AppHost builds new service instances that
        // must load audio_cache.dat from disk.
        host.close();
        host = new AppHost();
        Podcast25494_Episode episode = openEpisode(1);
        assertTrue(host.service(AudioCacheService.class).isCached(EP2));
        assertEquals(str(R.string.status_downloaded), status(episode));
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        Podcast25494_Episode episode = openEpisode(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // an unreachable address: nothing listens where the episode is asked for
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(FeedServer.HOST));
        closed.close();
        AppHost.proxy(closed.getLocalPort());
        play(episode);
        assertTrue(host.idleUntil(() -> cache.getStatus(EP3) == ERROR, 5000));
        host.idle();
        // The status line must carry the connection error's text through error_message.
        assertTrue(texts.toString(), texts.contains(str(R.string.error_message, "Connection refused")));
        assertEquals(str(R.string.status_error), status(episode));
        assertFalse(new File(cache.getFilePath(EP3)).exists());

        // a text/html answer is refused
        serveOther(true);
        statuses.clear();
        texts.clear();
        play(episode);
        assertTrue(host.idleUntil(() -> statuses.contains(ERROR), 5000));
        host.idle();
        // The line must be the error message and must name the refused content type.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(str(R.string.error_message, "")) && t.contains("text/html")));
        assertFalse(new File(cache.getFilePath(EP3)).exists());

        // no network: neither the play button nor the service's DOWNLOAD intent starts a download
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.DISCONNECTED));
        // With the network marked disconnected, both attempts below must leave statuses empty and
        // show no download notification. Exactly one new toast is expected for the two attempts
        // together.
        statuses.clear();
        int toasts = ShadowToast.shownToastCount();
        play(episode);
        app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", EP3));
        host.idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(statuses.toString(), statuses.isEmpty());
        assertNull(downloadNotification());
    }

    /** Opens the list on the feed stand-in (and a saved cache), taps the row, records what the episode shows. */
    private Podcast25494_Episode openEpisode(int row) {
        // Checked before the list opens, because the wait below must then also see the saved cache
        // being loaded.
        boolean saved = app.getFileStreamPath("audio_cache.dat").exists();
        List<String> loaded = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.LOADED"}) {
            filter.addAction("cloud.torviria.idrisabkar." + action);
        }
        // A filter that lists CATEGORY_DEFAULT matches broadcasts carrying that category as well
        // as those carrying none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the list opens so no broadcast from loading is missed;
        // it is never unregistered, and close forgets the LocalBroadcastManager instance instead.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Routes by the action's ending; any other action here is a status change and is
                // kept only for EP3.
                if (intent.getAction().endsWith("PROGRESS")) progress.add(intent);
                else if (intent.getAction().endsWith("LOADED")) loaded.add(intent.getStringExtra(EXTRA + "FILENAME"));
                else if (EP3.equals(intent.getStringExtra(EXTRA + "FILE"))) statuses.add(CacheItem.Status.valueOf(intent.getStringExtra(EXTRA + "STATUS")));
            }
        }, filter);
        Podcast25494 list = host.open(Podcast25494.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Three rows means the feed has been shown; with a saved cache the LOADED broadcast for
        // audio_cache.dat must also have come.
        assertTrue(host.idleUntil(() -> rows.getChildCount() == 3 && (!saved || loaded.contains("audio_cache.dat")), 3000));
        rows.getChildAt(row).performClick();
        host.idle();
        // The row's click starts the episode activity, which AppHost's idle loop builds;
        // controller returns the newest one.
        Podcast25494_Episode episode = host.controller(Podcast25494_Episode.class).get();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return episode;
    }

    /** Chooses the item with this title from the context menu the episode screen builds for its play button. */
    private void contextItem(Podcast25494_Episode episode, int title) {
        // Builds the play button's context menu off screen, as a long press would, without showing
        // it.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by displayed title; if two share a title the last one wins.
            if (menu.getItem(i).getTitle().toString().equals(str(title))) chosen = menu.getItem(i);
        }
        assertNotNull(str(title), chosen);
        // The chosen item goes straight to the activity's handler, as a tap on the menu would
        // deliver it.
        episode.onContextItemSelected(chosen);
    }

    private void play(Podcast25494_Episode episode) {
        episode.findViewById(R.id.play).performClick();
    }

    private String str(int id, Object... args) {
        // Formats with the app's resources, so the expected text follows the app's strings and
        // locale.
        return app.getString(id, args);
    }

    private static String status(Podcast25494_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private Notification downloadNotification() {
        // Looks up the download notification by its id in the shadow notification manager; it is
        // null when none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }


    /** Becomes the proxy: answers text/html, or audio of SLOW_LENGTH bytes 4 KB at a time. */
    private void serveOther(boolean html) throws Exception {
        // Binds to a free port on the same host as the feed server, and the backlog of 0 uses the
        // system default.
        proxyServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(FeedServer.HOST), 0), 0);
        proxyServer.createContext("/", exchange -> {
            // The HTML page is one fixed string; the audio is a 4096-byte zero block written over
            // and over.
            byte[] body = html ? "<html>Not here</html>".getBytes() : new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                // The Content-Length is the page's real length, or SLOW_LENGTH for audio, although
                // nothing beyond the block is held in memory.
                exchange.sendResponseHeaders(200, html ? body.length : SLOW_LENGTH);
                // For HTML the limit of 1 gives a single write of the whole page; for audio it
                // gives 2048 writes of 4096 bytes, each followed by a 20 ms sleep.
                for (int sent = 0; sent < (html ? 1 : SLOW_LENGTH); sent += body.length) {
                    out.write(body);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets a new request be answered while an earlier slow download is still
        // being sent.
        proxyServer.setExecutor(Executors.newCachedThreadPool());
        proxyServer.start();
        // From here on every proxied request, episodes included, goes to this server instead of
        // the feed server.
        AppHost.proxy(proxyServer.getAddress().getPort());
    }
}
