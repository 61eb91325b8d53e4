/*
 * Plays the sample feed through AudioService by driving the list and episode activities as a user
 * would. Each test then checks the service's state, track index and position against the rows and
 * the episode screen. setUp serves the feed files, opens the list, binds the service and waits for
 * a third row, so every test starts with at least three episodes laid out. Time passes only when
 * playFor moves the main looper's clock. Each action helper idles the host afterwards so the
 * service and both screens catch up before the assertions.
 */
package cloud.torviria.idrisabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import feed.FeedServer;

/**
 * Playback through the app's own paths: the list's context items, buttons and options items, the
 * episode screen's play/pause buttons, seek bar and options items, with the sample feed served by
 * the stand-in and the player's clock moved on by the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Not final because the pending intent test replaces it with a fresh host.
     */
    private AppHost host = new AppHost();
    private FeedServer server;
    private Podcast25494 list;
    /**
     * Bound once in setUp; the pending intent test reassigns it after the new host is created.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(new File("stubs/feed/files"));
        list = host.open(Podcast25494.class);
        service = host.service(AudioService.class);
        // A third row existing means the feed was read and laid out with at least three episodes.
        row(2);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        AppHost.stopServing(server);
    }

    @Test
    public void streamFromTheListPlaysAndBothScreensShowIt() {
        // Streams row 0 through its context menu rather than by calling the service directly.
        stream(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals(service.getPlaylist().getItem(0).uri, service.getCurrentItem().uri);
        assertEquals(CacheItem.Status.STREAMING.getText(list), status(0));

        // The clock moves 5 seconds, so the episode screen shows 0:05 of the sample's 1:00 length.
        playFor(5);
        Podcast25494_Episode episode = openEpisode(0);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(CacheItem.Status.STREAMING.getText(list), text(episode, R.id.status_text));
        assertEquals("0:05", text(episode, R.id.time_current));
        assertEquals("1:00", text(episode, R.id.time_total));
        playFor(2);
        // 5 plus 2 seconds gives a seek bar progress near 7000, the bar counting milliseconds.
        assertNear(7000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:07", text(episode, R.id.time_current));

        click(episode, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(CacheItem.Status.PAUSED.getText(list), text(episode, R.id.status_text));
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCopy() {
        Podcast25494_Episode episode = openEpisode(0);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.download));
        String uri = service.getPlaylist().getItem(0).uri;
        assertTrue(host.idleUntil(() -> host.service(AudioCacheService.class).isCached(uri), 5000));
        click(episode, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlayingCachedFile());
        assertEquals(CacheItem.Status.PLAYING.getText(list), status(0));
    }

    @Test
    public void pauseHoldsThePositionPlayResumesItAndStopEnds() {
        stream(0);
        playFor(3);
        click(list, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(CacheItem.Status.PAUSED.getText(list), status(0));
        // Taken while paused; two more seconds of clock must leave it unchanged.
        int position = service.getPosition();
        playFor(2);
        assertEquals(position, service.getPosition());

        click(list, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes from the held position rather than from the start.
        assertNear(position, service.getPosition());

        // The context stop acts through the list, so the row's status must also read STOPPED.
        list.onContextItemSelected(contextItem(0, R.string.audio_context_menu_stop));
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(CacheItem.Status.STOPPED.getText(list), status(0));
    }

    @Test
    public void aSeekIsKeptForTheNextPlayAndRewindGoesBack() {
        Podcast25494_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.trackIndex);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to seek to 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.idle();
        assertNear(30000, service.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        // The episode screen is destroyed before time passes, so the next 2 seconds run in the
        // service alone: 30 plus 2 gives about 32000 ms.
        host.controller(Podcast25494_Episode.class).pause().stop().destroy();
        playFor(2);
        list.onOptionsItemSelected(optionsItem(list, R.id.stop));
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop, streaming the same row again resumes near 32000 rather than at 0, so the
        // position is kept for that track.
        stream(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertNear(32000, service.getPosition());

        // Rewind on row 1 sends the playing track back to about 0.
        list.onContextItemSelected(contextItem(1, R.string.audio_context_menu_rewind));
        host.idle();
        assertNear(0, service.getPosition());
    }

    @Test
    public void theEpisodeScreenOfAStoppedTrackShowsAndResumesItsSavedPosition() {
        stream(2);
        playFor(3);
        // Stop comes after 3 seconds, so the episode screen opened next must still show 0:03 and
        // resume from there.
        click(list, R.id.stop);
        Podcast25494_Episode episode = openEpisode(2);
        assertEquals("0:03", text(episode, R.id.time_current));
        click(episode, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertNear(3000, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        stream(0);
        // 61 seconds passes the end of a 60-second track; with repeat off the player stops and
        // stays on index 0.
        playFor(61);
        assertEquals("off stops", AudioService.State.Stopped, service.getState());
        assertEquals(0, service.trackIndex);

        list.onOptionsItemSelected(optionsItem(list, R.id.repeat_mode_all));
        stream(1);
        // Track 1 ends at 60 seconds and the player moves to 2, one second in; the next 60 seconds
        // end track 2 and wrap to 0.
        playFor(61);
        assertEquals("all goes on", 2, service.trackIndex);
        playFor(60);
        assertEquals("all wraps", 0, service.trackIndex);
        assertEquals(AudioService.State.Playing, service.getState());

        // This tap on the repeat indicator is expected to switch to repeating one track, so
        // another 61 seconds leaves index 0 playing.
        click(list, R.id.indicator_repeat);
        playFor(61);
        assertEquals("one repeats", 0, service.trackIndex);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void nextAndPreviousMoveThePlayerAndTheEpisodeScreenFollows() {
        stream(0);
        Podcast25494_Episode episode = openEpisode(0);
        click(list, R.id.next);
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(CacheItem.Status.STREAMING.getText(list), status(1));
        // Moving on sets the old row back to STOPPED while the new row streams.
        assertEquals(CacheItem.Status.STOPPED.getText(list), status(0));
        assertEquals(service.getPlaylist().getItem(1).title, text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        click(list, R.id.prev);
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(service.getPlaylist().getItem(0).title, text(episode, R.id.title_text));

        click(list, R.id.stop);
        click(list, R.id.next);
        // With the player stopped, next only changes the index and does not start playback.
        assertEquals("a stopped player only moves", 1, service.trackIndex);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aPlayerErrorReachesBothScreens() {
        // Every source the player prepares gets a 60000 ms length, no preparation delay and an IO
        // error at 2000 ms, which playFor(3) passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        Podcast25494_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        playFor(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The list's title row must start with the error message for episode 0's title; the actual
        // text is the assertion message.
        assertTrue(text(list, R.id.track_title), text(list, R.id.track_title)
                .startsWith(list.getString(R.string.error_message, service.getPlaylist().getItem(0).title)));
        assertEquals(CacheItem.Status.ERROR.getText(episode), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPendingPlayWithNoPlaylistLoadsTheSavedOneAndPlays() throws Exception {
        Playlist playlist = service.getPlaylist();
        // The intent is built while the first host and its playlist exist; the first host is then
        // closed and a new one created before the intent is sent.
        PendingIntent play = Podcast25494.buildPlayIntent(RuntimeEnvironment.getApplication(), playlist, 1,
                playlist.getItem(1).title, RequestCodes.nextRequestCode());
        host.close();
        host = new AppHost();
        play.send();
        // The result of this wait is not asserted; the assertions below check the state it waited
        // for.
        host.idleUntil(() -> host.service(AudioService.class).isPlaying(), 2000);
        service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.trackIndex);
        assertEquals(playlist.getItem(1).uri, service.getCurrentItem().uri);
    }

    /** The looper's frames move the clock on by a few milliseconds. */
    private static void assertNear(int expected, int actual) {
        // Allows under 500 ms either way, e.g. an expected 7000 passes for any actual value from
        // 6501 to 7499.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 500);
    }

    private void stream(int index) {
        list.onContextItemSelected(contextItem(index, R.string.audio_context_menu_stream));
        host.idle();
    }

    private void playFor(int seconds) {
        // idleFor moves the main looper's clock and runs every message due in that time, which is
        // what advances the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.idle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private Podcast25494_Episode openEpisode(int index) {
        row(index).performClick();
        host.idle();
        // The controller returns the episode activity that the row click started.
        return host.controller(Podcast25494_Episode.class).get();
    }

    /** The row's view, once the feed has been read and the list laid out. */
    private View row(int index) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Waits up to 10 seconds; if the row never binds, the next line throws on a null holder.
        host.idleUntil(() -> rows.findViewHolderForAdapterPosition(index) != null, 10000);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private String status(int index) {
        return text(row(index), R.id.status_text);
    }

    private MenuItem contextItem(int index, int title) {
        // Builds the row's real context menu and picks the item whose title equals the given
        // string, so titles and groups come from the app itself; a missing title fails with
        // AssertionError.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title))) return menu.getItem(i);
        }
        throw new AssertionError("row " + index + " has no " + list.getString(title));
    }

    private static MenuItem optionsItem(Activity activity, int id) {
        // Looks the item up in the toolbar's menu; an id the menu lacks gives null.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(Activity activity, int id) {
        // Reads from the decor view so ids anywhere in the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
