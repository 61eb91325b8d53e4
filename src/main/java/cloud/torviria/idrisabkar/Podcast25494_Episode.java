/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, download and share
 * it. onStart loads the playlist and shows the track chosen by saved state or the launching
 * intent. It then binds to an audio playback service and an audio cache service, and registers
 * three local broadcast receivers. onStop saves cache state, unbinds both services and unregisters
 * the receivers. Clicks, options-menu and context-menu actions either call the bound services
 * directly or send them start-service intents. The receivers feed playback state, position, track,
 * download and cache events back into the seek bar, time labels, status text and menu visibility,
 * comparing the service's playlist and track index with this screen's trackIndex so that events
 * for other tracks do not move these controls.
 */
package cloud.torviria.idrisabkar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25494_Episode extends AndromoActivity {
    /**
     * Static and therefore shared by every instance; it gates the download, cancel and delete
     * items in onPrepareOptionsMenu and the download-and-play and download entries of the context
     * menu.
     */
    private static boolean offlineEnabled = false;
    /**
     * Toggled by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the current-time label.
     */
    private boolean timeBlinkVisible;
    /**
     * Shared static checker that isParentReachable asks, with the "material" tag, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentActivityChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of the podcast class inside the activity_000_classes array, found once in onCreate;
     * it stays -1 when no entry matches.
     */
    int parentClassIndex = -1;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back, so
     * a recreated screen shows the same episode.
     */
    private static final String STATE_TRACK_INDEX = "Track";

    // context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are only added in onCreateContextMenu and only handled in onContextItemSelected;
     * any id not listed in that switch falls through to the superclass, so new entries need a case
     * there as well.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Index into playlist of the episode on screen, -1 while none is shown. showTrack is the only
     * method that sets it after onCreate, and almost every service event is filtered by comparing
     * the service's trackIndex or the playlist's current index against it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Text that showCacheStatus shows for STOPPED and READY in place of the status's own label.
     */
    private static final String STATUS_TEXT = "";

    /**
     * Mode handed to playTrack by play clicks and MENU_PLAY; onStart reloads it from
     * PodcastPreferences, so it is STREAM only until the first start.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * Handler created with the activity on the main thread; the DELETED cache event uses it to
     * restore the status text 4.5 seconds after showing the deleted message.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set as soon as bindService is issued, whereas serviceBound turns true only when
     * onServiceConnected receives a non-null service; onStart checks both so a pending bind is not
     * repeated, and onStop resets both.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * Background colour from the toolbar swatch, painted onto the music controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the header texts; applyToolbarColor replaces it with
     * the swatch tint or with the theme's control colour.
     */
    private int toolbarTintColor = -536870913;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it, so they receive
     * only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Playlist whose items this screen shows; when the bound service holds an equal playlist, this
     * field is switched to the service's instance so both sides share one object and one current
     * index.
     */
    private Playlist playlist;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Both listeners are created once; setPlayPauseVisible swaps which of them the buttons
     * container uses, while the play and pause buttons keep their own.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Receives the playback service. On connect it aligns this screen's playlist with the
     * service's one, or adopts the service's playlist when this screen has none, and then
     * refreshes the seek bar and the options menu. On disconnect only the reference and the bound
     * flag are cleared; serviceBindRequested stays set, so onStart does not issue a second bind
     * while the system may reconnect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;

            // A null result from the binder leaves serviceBound false and skips all syncing below.
            audioService = (AudioService) binder.service.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Runs before any playlist handling so the bar already shows the live position if the
            // service has this track prepared, or the stored position otherwise.
            updateSeekBar();

            // With a playlist already loaded this decides which playlist wins. An empty service
            // takes this screen's playlist. An equal one replaces this screen's reference. A
            // different one is replaced only when it is not preparing, playing or paused, so an
            // episode of another playlist that is still running is not cut off.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the same player type this class sends as PLAYER_TYPE in every intent
                    // and checks in STATE_CHANGED broadcasts.
                    audioService.playerMode = 2;
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                }
                else if (currentPlaylist.playerState != AudioService.State.Preparing
                        && currentPlaylist.playerState != AudioService.State.Playing
                        && currentPlaylist.playerState != AudioService.State.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 2;
                }

                // The menu is rebuilt because onPrepareOptionsMenu hides the go-to-current item
                // while audioService is null.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    AudioItem item;
                    // When the service holds this very track paused, the current-time blink is
                    // stopped so a paused time stays steadily visible.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.State.Paused) {
                        item = playlist.getCurrentItem();
                        if (item != null && item.isSame(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // Without its own playlist the screen adopts the service's playlist only when that
                // playlist is non-empty, runs under player type 2 and belongs to this class. It
                // belongs when its episodeClassName equals this class name or its ownerTag occurs
                // in it. The screen then shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String name = Podcast25494_Episode.this.getClass().getName();

                    if (name.equals(currentPlaylist.episodeClassName) || name.contains(currentPlaylist.ownerTag)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receives the cache service. On connect it selects and loads the cache data files, then
     * refreshes the status text, the stored seek position and the menu items for the track on
     * screen, none of which can be read while the cache is unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;

            audioCacheService = (AudioCacheService) binder.service.get();

            cacheServiceBound = true;

            if (audioCacheService == null) {
                return;
            }

            // The shared cache file is made current first, then the podcast-specific file is
            // loaded; onStart repeats the same pair when the connection is still alive, and the
            // LOADED event handler reacts to either name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Podcast25494_cache.dat");

            // With no playlist yet there is nothing to refresh; showTrack reads the cache later
            // when a track is shown.
            if (playlist != null) {
                boolean isCurrent;
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    refreshStatus(item.uri);

                    // Saved seek progress is restored only when this track is not the one the
                    // service holds prepared (playing or paused). Otherwise the live position from
                    // updateSeekBar would be overwritten with a stale stored value.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex && audioService.isPrepared();

                    if (!isCurrent) {
                        restoreSeekProgress(item.uri);
                    }
                }

                // Download, cancel and delete visibility depend on cache status, which only
                // becomes available now.
                updateMenuItems();
            }
        }
    };

    /**
     * Set by audioConnection and cleared on disconnect and in onStop; every use is guarded against
     * null because clicks and broadcasts can arrive before the connection or after onStop.
     */
    private AudioService audioService;

    /**
     * Flips currentTimeView between visible and invisible on each tick, so the time blinks.
     * showPlaybackState and syncWithService start it for the Playing, Stopped and Preparing states
     * and stop it for Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service while it is playing or paused. When the service is on this screen's track,
     * the bar and label take its position in milliseconds, with anything not above 0 shown as
     * 0:00. It reposts itself one second later only while the service is playing, so a pause or
     * stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex;

                if (isCurrent) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Captured in onCreateOptionsMenu; they stay null until the menu exists, so every visibility
     * update checks them first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks the seek bar up lazily and caches it; onStop clears the cache so the lookup runs again
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 means no swatch colour, so the backgrounds stay as they are. The tint is
     * passed on in every case, and applyToolbarColor handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);

            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }

            v = (LinearLayout) findViewById(R.id.episode_header);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Prefers what the cache reports for uri and falls back to def when there is no cache service
     * or the cache says NONE. For example, a track playing from a cache that reports DOWNLOADED
     * shows DOWNLOADED; with status NONE it shows PLAYING.
     */
    private CacheItem.Status resolveCacheState(String uri, CacheItem.Status def) {
        CacheItem.Status state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }
        else {
            state = CacheItem.Status.NONE;
        }
        if (state != CacheItem.Status.NONE) {
            return state;
        }
        return def;
    }

    /**
     * A tint of -1 asks for the control colour of the theme named by the toolbar_theme attribute;
     * if the theme has none, the previous toolbarTintColor stays. SRC_IN fills the opaque parts of
     * the play and pause icons with the tint, and the same colour goes to the time, status, track
     * and date texts.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            int tintId = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);

            if (tintId != 0) {
                tintColor = ThemeHelper.getControlColor(ThemeHelper.wrapTheme(this, tintId));
                toolbarTintColor = tintColor;
            }
        }
        else {
            toolbarTintColor = tintColor;
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTintColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarTintColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarTintColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarTintColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarTintColor);
        }
    }

    /**
     * The service is started as well as bound, so playback continues after this screen unbinds in
     * onStop. When the service is already bound no onServiceConnected will follow, so the seek bar
     * is refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if the id is not in the menu yet, so no id appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);

        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY show STATUS_TEXT, and every other status shows its own text. The status
     * view is looked up lazily and cached until onStop.
     */
    private void showCacheStatus(CacheItem.Status state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (state == CacheItem.Status.STOPPED || state == CacheItem.Status.READY) {
                statusView.setText(STATUS_TEXT);
            }
            else {
                statusView.setText(state.getText(this));
            }
        }
    }

    /**
     * The bar stays visible only while progress is below total. For example, 40 of 100 shows it,
     * while 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a broadcast playback state onto the controls. Only Playing shows the pause button.
     * Playing refreshes the bar and blinks, Paused stops the blink, Stopped resets to 0:00 and
     * blinks. For Preparing and any other state the method returns before showCacheStatus, so the
     * status text is left alone apart from the buffering hint.
     */
    private void showPlaybackState(AudioService.State status) {
        setPlayPauseVisible(status == AudioService.State.Playing);

        CacheItem.Status state;

        if (status == AudioService.State.Playing) {
            updateSeekBar();
            startBlink();

            state = resolveCacheState(getCurrentUrl(), CacheItem.Status.PLAYING);
        }
        else if (status == AudioService.State.Paused) {
            stopBlink();

            state = CacheItem.Status.PAUSED;
        }
        else if (status == AudioService.State.Stopped) {
            resetProgress();
            startBlink();

            state = resolveCacheState(getCurrentUrl(), CacheItem.Status.STOPPED);
        }
        else {
            // Buffering is shown only for a remote item that the cache does not already hold,
            // since a cached copy does not need the network.
            if (status == AudioService.State.Preparing) {
                startBlink();

                if (playlist != null) {
                    // show buffering
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }

            return;
        }

        showCacheStatus(state);
    }

    /**
     * Starts the track on screen by one of three paths. Local files and assets play directly.
     * Remote items already in the cache play from it. Uncached remote items stream when mode is
     * STREAM and are otherwise queued for download. Download-only remote items start nothing.
     * Every play path sends a PLAY intent with the track index, player type 2 and the seek bar
     * position as SEEK_TO, and records that position as the cache's progress for the item.
     */
    private void playTrack(PlayMode mode) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isPlayable(trackIndex)) {
            return;
        }

        // The service receives this playlist and autoplay before the intent below is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent intent;
        int progress;

        if (item.isLocalFile() || item.isAsset()) {
            // play audio
            intent = new Intent("cloud.torviria.idrisabkar.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);

            // The seek bar works in milliseconds, so a bar at 90000 sends SEEK_TO 90000 and
            // playback starts 90 seconds in; with no seek bar the position is 0.
            progress = getSeekPosition();

            intent.putExtra("cloud.torviria.idrisabkar.extra.SEEK_TO", progress);

            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, progress);
            }

            showCacheStatus(CacheItem.Status.PLAYING);
            startAndBind(intent);
        }
        else if (!item.isDownloadOnly() && item.isRemote()) {
            // a remote URL: check cache
            if (audioCacheService != null) {
                // Without a cache service, remote items cannot be checked, so the else branch at
                // the end only shows a toast.
                boolean downloaded = audioCacheService.isCached(item.uri);

                if (downloaded) {
                    // already downloaded: play it
                    intent = new Intent("cloud.torviria.idrisabkar.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);

                    progress = getSeekPosition();

                    intent.putExtra("cloud.torviria.idrisabkar.extra.SEEK_TO", progress);

                    audioCacheService.setProgress(item.uri, progress);

                    // STREAMING is shown when the service is already streaming this same file, and
                    // PLAYING otherwise.
                    showCacheStatus(
                            audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ?
                            CacheItem.Status.STREAMING :
                            CacheItem.Status.PLAYING);
                    startAndBind(intent);
                }
                else {
                    // For an uncached remote item, STREAM mode plays straight from the URL; any
                    // other mode downloads instead, and only when isDownloadable allows it.
                    if (mode == PlayMode.STREAM) {
                        // start streaming
                        intent = new Intent("cloud.torviria.idrisabkar.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);

                        progress = getSeekPosition();

                        intent.putExtra("cloud.torviria.idrisabkar.extra.SEEK_TO", progress);

                        audioCacheService.setProgress(item.uri, progress);

                        // This mirrors the cached case: PLAYING is shown when the service is
                        // playing a cached copy of this file, and STREAMING otherwise.
                        showCacheStatus(
                                audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCachedFile() ?
                                CacheItem.Status.PLAYING :
                                CacheItem.Status.STREAMING);
                        startAndBind(intent);
                    }
                    else if (isDownloadable(item.uri)) {
                        String url = item.uri;

                        if (url != null && url.length() > 0) {
                            // The seek position is stored with the cache entry before the download
                            // is queued. A false return from downloadFile means the download did
                            // not start, and the user gets a toast.
                            if (NetworkCheck.isAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                if (!audioCacheService.downloadFile(url, true)) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * visible means playing: the pause button shows, the play button hides, and the container's
     * click pauses. false gives the opposite state. The views are looked up lazily, so calls made
     * before the layout is complete simply skip the missing ones.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service; otherwise true unless the url is queued, downloading,
     * downloaded or playing. For example, NONE, STOPPED or ERROR all allow a download.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status state = audioCacheService.getStatus(url);

        return state != CacheItem.Status.QUEUED && state != CacheItem.Status.DOWNLOADING
                && state != CacheItem.Status.DOWNLOADED && state != CacheItem.Status.PLAYING;
    }

    /**
     * Makes chapter the track on screen and refreshes everything derived from it: title, "x of y"
     * label, date, description, status, download bar, stored position, duration and menu items. It
     * then syncs with the service. When the playlist is null or getItem returns null, nothing
     * changes, trackIndex included.
     */
    private void showTrack(int chapter) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(chapter);
        if (item == null) {
            return;
        }

        trackIndex = chapter;

        TextView tv;

        String title = item.title;
        String description = item.description;
        String dateStr = "";

        // A parsable pubDate is shown relative to now at minute resolution with abbreviated units
        // and month; text the parser rejects is shown as written.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date date = DateParser.parse(item.pubDate);
            Date current = new Date();

            if (date != null) {
                dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), current.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateStr = item.pubDate;
            }
        }
        tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        // show track number and total tracks
        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The label is one-based, so trackIndex 0 in a 12-item playlist formats x_of_y with 1
            // and 12.
            String trackText = this.getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());

            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        // show date
        tv = (TextView) findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (tv != null) {
                tv.setText(dateStr);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // Only a null description falls back to the no_description string; an empty one is set
            // as is.
            tv.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);

        String artist = "";

        if (artist.length() > 0) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        refreshStatus(item.uri);

        // The download bar is kept only while this track downloads, so a bar left over from the
        // previously shown track disappears.
        if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreSeekProgress(item.uri);

        // AudioItem duration is in seconds while the bar works in milliseconds. For example, 180
        // seconds shows the total from formatSeconds(180) and sets the bar maximum to 180000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();

        // Runs last, so the service's current state overrides the cache-based status set above.
        syncWithService();

        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(ThemeHelper.getClassLabel(this, parentClassIndex))
                .append(")");
    }

    /**
     * True when the service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only an active DOWNLOADING status counts, unlike isQueuedOrDownloading, which also accepts
     * QUEUED.
     */
    private boolean isDownloading(String fromUrl) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(fromUrl) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index rather than the service's trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fromUrl) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status state = audioCacheService.getStatus(fromUrl);

        return state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and sits on the track on screen, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Used to filter broadcasts for other files. An empty or null name never matches, even though
     * getCurrentUrl returns an empty string when no track is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * Without a cache service this reports NONE, which isDownloadable and showTrack treat like an
     * unknown file.
     */
    private CacheItem.Status getCacheState(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Acts only when the service is on the track on screen, so pausing from this screen never
     * pauses an episode from another screen. The cache is marked PAUSED before the PAUSE intent
     * goes out.
     */
    private void pausePlayback() {
        boolean isCurrent = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;

        if (isCurrent) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
            }

            Intent intent = new Intent("cloud.torviria.idrisabkar.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void showStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Does nothing without a cache service; the cache connection calls it again once bound.
     */
    private void refreshStatus(String url) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only a stored progress above 0; with 0 or nothing stored, the bar keeps its current
     * value.
     */
    private void restoreSeekProgress(String fromUrl) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUrl);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Shows "go to current track" when the service is bound, a track is on screen, the service
     * holds this playlist, and the playlist's current index differs from the track on screen. The
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();

            if (visible != shouldBeVisible) {
                gotoItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Recomputes the download, cancel and delete items for the track on screen and invalidates the
     * menu only when something changed, so frequent progress broadcasts do not rebuild the menu
     * each time. Without a cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean updateMenu = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // notCached holds only for a remote item missing from the cache; local files and
            // assets never count as not cached.
            boolean notCached = item != null && item.isRemote()
                    && !audioCacheService.isCached(url);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = notCached && isDownloadable(url);

                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    updateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = notCached && isDownloading(url);

                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    updateMenu = true;
                }
            }

            // Delete is shown exactly when the cache holds the file, which is the case in which
            // notCached is false for a remote item.
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = !notCached
                        && audioCacheService.isCached(getCurrentUrl());

                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    updateMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
        }

        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Pulls the state straight from the service rather than from a broadcast; showTrack calls it
     * so a newly shown track reflects whatever the service is doing. The play/pause buttons follow
     * isPlaying alone, and the Preparing state only blinks and may show buffering before
     * returning.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        setPlayPauseVisible(audioService.isPlaying());

        CacheItem.Status state;
        AudioService.State status = audioService.getState();

        if (status == AudioService.State.Playing) {
            updateSeekBar();

            startBlink();

            state = resolveCacheState(getCurrentUrl(), CacheItem.Status.PLAYING);
        }
        else if (status == AudioService.State.Paused) {
            stopBlink();

            state = CacheItem.Status.PAUSED;
        }
        else if (status == AudioService.State.Stopped) {
            resetProgress();
            startBlink();

            state = resolveCacheState(getCurrentUrl(), CacheItem.Status.STOPPED);
        }
        else if (status == AudioService.State.Preparing) {
            startBlink();

            if (playlist == null) {
                return;
            }

            // show buffering
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (audioCacheService == null || !audioCacheService
                        .isCached(item.uri)) {
                    showStatusText(getString(R.string.buffering));
                }
            }

            return;
        }
        else {
            return;
        }

        showCacheStatus(state);
    }

    /**
     * Zeros the bar and shows 0:00, looking the bar up first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up again every time, then fills it from one of two sources. When the service
     * has this track prepared, the bar maximum and position come from the service in milliseconds,
     * and progressUpdater is posted if playing. Otherwise the bar shows the cache's stored
     * progress. Each call installs a fresh change listener and ends by showing the pause button
     * only when the service plays this track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrent) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            duration = audioService.getDuration();
            // A duration that is unknown or not above 0 shows 0:00 as the total.
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatMillis(duration));
            }
            else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
        else {
            // When the cache service or item is missing, only the bar is zeroed and the time label
            // keeps its text.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, but the
                // label and stored progress update in every case, so a later play sends the
                // dragged position through getSeekPosition.
                if (fromUser && audioService != null) {
                    boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;

                    if (isCurrent) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }
        });

        // After the listener is set, the play/pause controls show the pause state only when the
        // service is playing this track.
        boolean playing = audioService != null && audioService.isPlaying();
        setPlayPauseVisible(playing && isCurrent);
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * The blink starts only once currentTimeView is cached, which setCurrentTime does on first
     * use; before that the call is ignored.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first

        // Created here because onStart, which follows onCreate, registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast25494_activity_title);

        // Swaps the stub for the episode controls layout. NO_ID lets the inflated root keep its
        // own id instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and container views are registered for context menus, so a long press on
        // them opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);

        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);

        }

        // The labelled break leaves both loops at the first entry whose package-qualified name
        // equals the podcast class. For example, a matching entry at position 3 gives
        // parentClassIndex 3.
        if (parentClassIndex == -1) {
            // find the position of the podcast activity in the parent class lists
            int[] arrays = { R.array.activity_000_classes };
            int index = -1;

            search:
            for (int arrayId : arrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";

                for (int k = 0; k < classNames.length; k++) {
                    if ("cloud.torviria.idrisabkar.Podcast25494".equals(prefix + classNames[k])) {
                        index = k;
                        break search;
                    }
                }
            }

            parentClassIndex = index;
        }

        // A restored index other than -1 also makes onStart show that track instead of the one in
        // the launching intent.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // The intent's TRACK_INDEX is used only when no index was restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int chapterIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast25494_PlaylistManager.getCurrentPlaylist();

                showTrack(chapterIndex);
            }
        }

        ActivityCleanup.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // control media volume via hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the theme; a later onToolbarSwatchReady call can replace it.
        applyToolbarColor(-1);
    }

    /**
     * Only the track index is saved; the playlist is fetched again from the playlist manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept in fields so updateGotoItem and updateMenuItems can change their
        // visibility later without a menu reference.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown as an action with an icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Recomputed each time the menu is prepared: the go-to item hides when the playlist has no
        // current index (-1), when the current index is the track on screen, or when the service
        // holds another playlist.
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int chapterIndex = playlist.getCurrentIndex();
                boolean isCurrentChapter = chapterIndex == -1 || chapterIndex == trackIndex;

                gotoItem.setVisible(isSamePlaylist && !isCurrentChapter);
            }
            else {
                gotoItem.setVisible(false);
            }
        }

        // Download, cancel and delete are considered only when offlineEnabled is set and both the
        // cache service and the playlist exist; otherwise all three are hidden.
        if (offlineEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean notCached = item != null && item.isRemote()
                    && !audioCacheService.isCached(url);

            if (downloadItem != null) {
                downloadItem.setVisible(notCached && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(notCached && audioCacheService.isCached(getCurrentUrl()));
            }

        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that return true end the handling at once. MENU_STREAM and MENU_PLAY break out of the
     * switch to the shared end, which also returns true. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Builds a pending play intent for the track and asks the cache to download with
            // autoplay. When the cache service is not bound, a DOWNLOAD intent carries the same
            // URL and pending intent. Without a playlist or item nothing is queued.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);

                    if (playItem != null) {
                        // A fresh request code keeps each pending intent distinct, since
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one.
                        int requestCode = RequestCodes.nextRequestCode();
                        PendingIntent playIntent = Podcast25494.buildPlayIntent(this, playlist,
                                trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUrl(), false,
                                    true, playIntent);
                        }
                        else {
                            intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI",
                                    getCurrentUrl());
                            intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            // With the cache bound the download is requested directly. Otherwise a DOWNLOAD intent
            // without autoplay starts the cache service, which startService creates if needed.
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI",
                            getCurrentUrl());
                    intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            // STREAM bypasses the preference, while MENU_PLAY uses the mode loaded from
            // preferences.
            case MENU_STREAM: {
                playTrack(PlayMode.STREAM);
                break;
            }

            case MENU_PLAY: {
                playTrack(playbackSource);
                break;
            }

            case MENU_PAUSE: {
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            }

            case MENU_STOP: {
                if (isPlaylistActive()) {
                    intent = new Intent("cloud.torviria.idrisabkar.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Seeks the service to 0 and zeros the stored progress of the playlist's current item,
            // which is the one the service plays. The bar resets only when the service is on the
            // track shown here.
            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();

                        if (playingItem != null) {
                            audioCacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI",
                            getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The header is set in every case, but entries are added only when the cache service and
     * playlist exist. A cached or local item gets play, pause and stop entries that depend on what
     * the service is doing. An uncached remote item gets download, cancel, stream, pause and stop
     * entries that depend on cache status. Rewind and delete are added last from the bar position
     * and cache contents.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        // play menu
        AudioItem item = playlist.getItem(trackIndex);
        // notCached holds only for a remote item missing from the cache; local files, assets and
        // cached copies take the play branch.
        boolean notCached = item != null && item.isRemote()
                && !audioCacheService.isCached(getCurrentUrl());

        if (!notCached) {
            if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY,
                            R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY,
                            R.string.audio_context_menu_play);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE,
                            R.string.audio_context_menu_pause);

                }
                if (isCurrentPlaying() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            if (offlineEnabled) {
                // download menu
                if (isDownloadable(getCurrentUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
            }

            // Cancel is offered for both queued and running downloads, unlike the options menu's
            // updater, which checks only DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            String url = getCurrentUrl();
            boolean canStream = false;

            if (audioCacheService != null) {
                CacheItem.Status cacheState = audioCacheService.getStatus(url);

                // Streaming is offered only when the cache is not already streaming, downloading,
                // holding, playing or pausing this URL.
                canStream = cacheState != CacheItem.Status.STREAMING
                        && cacheState != CacheItem.Status.DOWNLOADING
                        && cacheState != CacheItem.Status.DOWNLOADED
                        && cacheState != CacheItem.Status.PLAYING
                        && cacheState != CacheItem.Status.PAUSED;
            }

            if (canStream) {
                addMenuItem(menu, MENU_STREAM,
                        R.string.audio_context_menu_stream);
            }

            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE,
                        R.string.audio_context_menu_pause);
            }

            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the bar is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND,
                    R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isCached(getCurrentUrl())) {
            addMenuItem(menu, MENU_DELETE,
                    R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25494_activity_title);
    }

    /**
     * The new intent replaces the old one so later getIntent calls see it. The manager's current
     * playlist is adopted when there is one, and the track changes only when the intent carries
     * TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast25494_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int chapterIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (chapterIndex != -1) {
                showTrack(chapterIndex);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences: {
                // start the SettingsActivity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            // Jumps to the playlist's current index. When there is no current index (-1) or no
            // playlist, the user gets a toast instead.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int chapterIndex = playlist.getCurrentIndex();

                    if (chapterIndex != -1) {
                        // show new chapter
                        showTrack(chapterIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI",
                            getCurrentUrl());
                    intent.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("cloud.torviria.idrisabkar.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            audioCacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI",
                            getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            // With no playlist, the activity title is shared. Otherwise the text is the title,
            // followed by parenthesised details from whichever of artist, album and date are
            // present, then a space and the item URI. For example, title Episode 5, artist Host,
            // no album and a parsable date give "Episode 5 (Host, <short date>) <uri>".
            case R.id.share: {
                String shareText = getTitle().toString();

                String episodeInfo = "";

                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);

                    if (episodeItem != null) {
                        String title = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String date = episodeItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";

                            if (hasArtist) {
                                details += artist;

                                if (hasAlbum) {
                                    details += ", " + album;
                                }

                                if (hasDate) {
                                    Date day = DateParser.parse(date);

                                    if (day != null) {
                                        details += ", "
                                                + DateUtils.formatDateTime(this,
                                                day.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details += album;

                                if (hasDate) {
                                    Date day = DateParser.parse(date);

                                    if (day != null) {
                                        details += ", "
                                                + DateUtils.formatDateTime(this,
                                                day.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date day = DateParser.parse(date);

                                if (day != null) {
                                    details += DateUtils.formatDateTime(this,
                                            day.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = details + ")";
                        }

                        // The URI follows the title after one space; the whole text is then
                        // wrapped by the listening_to string.
                        episodeInfo = title + " ";

                        episodeInfo += episodeItem.uri;
                    }

                    shareText = episodeInfo;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        this.getString(R.string.listening_to, shareText));
                startActivity(intent);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // terminate this activity
        finish();

        super.onBackPressed();
    }

    /**
     * Delegates to the shared static checker with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.check(this, "material");
    }

    /**
     * Reacquires everything onStop released. It loads the playlist from the manager if none is
     * held, shows the restored or intent track, reloads the play mode, binds both services,
     * registers the three receivers and finally fills the seek bar from whatever state is
     * available.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast25494_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int chapterIndex;

            if (trackIndex != -1) {
                chapterIndex = trackIndex;
                showTrack(chapterIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    chapterIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (chapterIndex != -1) {
                        showTrack(chapterIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playbackSource = PodcastPreferences.getPlayMode(this);

        Intent intent;

        // The audio service is only bound here, not started; playTrack's startAndBind starts it,
        // so a service that is merely bound goes away once onStop unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("cloud.torviria.idrisabkar.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound. BIND_IMPORTANT asks the system to give
        // the service this client's priority level. When the connection is still alive, the same
        // two cache files are selected again instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("cloud.torviria.idrisabkar.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Podcast25494_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop nulls the fields, so
        // every start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("cloud.torviria.idrisabkar.broadcast.STATE_CHANGED");
            audioFilter.addAction("cloud.torviria.idrisabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("cloud.torviria.idrisabkar.broadcast.POSITION_CHANGED");
            audioFilter.addAction("cloud.torviria.idrisabkar.broadcast.TRACK_CHANGED");
            audioFilter.addAction("cloud.torviria.idrisabkar.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }

        // Fills the bar even before either service connects; the connection callbacks refresh it
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving happens before unbinding, while the cache service reference is still available.
        AudioCacheService.requestSave(this, audioCacheService);

        // All bound flags are reset together so onStart binds again from a clean state. A bind
        // still waiting for its connection is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped so the lazy lookups run again on the next start.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ActivityCleanup.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles playback broadcasts: state changes, position updates, track changes and errors, each
     * applied only when they concern the track on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.idrisabkar.broadcast.STATE_CHANGED".equals(action)) {
                // receiving a state change event
                String state = intent.getStringExtra("cloud.torviria.idrisabkar.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.idrisabkar.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.torviria.idrisabkar.extra.CURRENT_ITEM");

                // The event counts only for player type 2 with a playlist and an item, when the
                // playlist's current index is the track on screen and the item is that current
                // item. Any other event resets the controls to a stopped 0:00 display with the
                // play button and blinking time.
                if (playerType != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex || !item.isSame(playlist.getCurrentItem())) {
                    resetProgress();

                    setPlayPauseVisible(false);

                    startBlink();
                }
                else {
                    // The STATE extra must name an AudioService.State constant, since Enum.valueOf
                    // throws for any other string.
                    showPlaybackState(AudioService.State.valueOf(state));

                    if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                }
            }

            else if ("cloud.torviria.idrisabkar.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and label, and also store the
                // position in the cache so it is restored later.
                String file = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILE");

                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("cloud.torviria.idrisabkar.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            }

            else if ("cloud.torviria.idrisabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }

            else if ("cloud.torviria.idrisabkar.broadcast.TRACK_CHANGED".equals(action)) {
                // A different index from the service switches the screen to that track, for
                // example when the service advances to the next episode.
                int newChapter = intent.getIntExtra("cloud.torviria.idrisabkar.extra.TRACK_INDEX", -1);

                if (newChapter != trackIndex) {
                    showTrack(newChapter);
                }
            }

            else if ("cloud.torviria.idrisabkar.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache events. Every branch except LOADED acts only when the event's URL or file
     * equals the URL of the track on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load of either cache file refreshes the menu items, since cache status may have
            // changed.
            if ("cloud.torviria.idrisabkar.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast25494_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }

            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())
                ) {
                    updateMenuItems();
                }
            }

            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.idrisabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the bar, refreshes menus and shows
                // DOWNLOADED. The cache then records DOWNLOADED, together with the service's
                // current position when the service is bound, or with the status alone otherwise.
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())
                ) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheStatus(CacheItem.Status.DOWNLOADED);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            int progress;

                            if (audioService != null) {
                                progress = audioService.getPosition();
                            }
                            else {
                                progress = -1;
                            }

                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(fromUrl, progress,
                                        CacheItem.Status.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message stays for 4.5 seconds. The delayed task then shows PLAYING
                // or PAUSED from the service, or otherwise the cache's status, and refreshes the
                // menu items.
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    // update status
                    showStatusText(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.Status.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.Status.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(
                                                    audioCacheService.getStatus(
                                                            getCurrentUrl()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(
                                                getCurrentUrl()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    String msg = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast25494_Episode.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and refreshes the menus; the progress
                // bar is hidden by the downloader's own CANCELLED event.
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.Status.CANCELLED);

                    updateMenuItems();
                }
            }

            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                // A non-empty error message is shown in the error_message format; otherwise the
                // generic ERROR status text appears.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message,
                                errorMessage));
                    }
                    else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("cloud.torviria.idrisabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The FILE extra is compared with the track URL, and STATUS must name a
                // CacheItem.Status constant, since valueOf throws for any other string.
                String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILE");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())
                ) {
                    String statusString = intent.getStringExtra("cloud.torviria.idrisabkar.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.Status status = CacheItem.Status.valueOf(statusString);

                        showCacheStatus(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles byte-level download events for the track on screen: progress text and bar,
     * cancellation, and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())
                ) {
                    long progress = intent.getLongExtra("cloud.torviria.idrisabkar.extra.PROGRESS_BYTES",
                            0);
                    long total = intent.getLongExtra("cloud.torviria.idrisabkar.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows bytes of total, and the bar gets both
                    // values converted by toProgressUnits. A total of 0 means the size is unknown,
                    // so only the downloaded bytes are shown and the bar is left as it is.
                    if (total > 0) {
                        showStatusText(TimeFormatter.formatBytesProgress(context,
                                progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        showDownloadProgress(TimeFormatter.toProgressUnits(progress),
                                TimeFormatter.toProgressUnits(total));
                    }
                    else {
                        showStatusText(TimeFormatter.formatBytes(context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation and errors both hide the download bar and refresh the menus, so
                // download items reappear.
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())
                ) {
                    showCacheStatus(CacheItem.Status.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())
                ) {
                    String errorMessage = intent.getStringExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message,
                                errorMessage));
                    }
                    else {
                        showCacheStatus(CacheItem.Status.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Plays with the preference mode; the analytics title call returns a value that is not
            // kept.
            playTrack(playbackSource);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the track on screen; otherwise a click does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
}
