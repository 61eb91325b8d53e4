package cloud.torviria.idrisabkar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. Screens bind it through a
 * {@link LocalBinder} to read its state and hand it their playlist, and send it the
 * audio.action intents to play, pause, stop and move between tracks. Every change is broadcast
 * locally (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared. Paused also covers a prepared
     * track held at its start when autoPlay is off.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "cloud.torviria.idrisabkar.audio.action.START";
    private static final String ACTION_PLAY = "cloud.torviria.idrisabkar.audio.action.PLAY";
    private static final String ACTION_PAUSE = "cloud.torviria.idrisabkar.audio.action.PAUSE";
    private static final String ACTION_STOP = "cloud.torviria.idrisabkar.audio.action.STOP";
    private static final String ACTION_NEXT = "cloud.torviria.idrisabkar.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "cloud.torviria.idrisabkar.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "cloud.torviria.idrisabkar.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "cloud.torviria.idrisabkar.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.idrisabkar.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.idrisabkar.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "cloud.torviria.idrisabkar.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.idrisabkar.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "cloud.torviria.idrisabkar.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.idrisabkar.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "cloud.torviria.idrisabkar.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "cloud.torviria.idrisabkar.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.idrisabkar.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.idrisabkar.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.idrisabkar.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.idrisabkar.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "cloud.torviria.idrisabkar.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "cloud.torviria.idrisabkar.broadcast.ERROR";

    /**
     * The download cache the screens make current. Its map is read from the cache service's
     * static registry, so the player finds downloaded copies without binding that service.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * How often positionUpdater broadcasts POSITION_CHANGED while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, for the playlist manager's static calls. */
    private static AudioService instance;

    public State state = State.Stopped;
    /** The kind of player the screens drive; they all use 2. PLAY and START carry it. */
    public int playerMode;
    /** Index of the current track in the playlist, -1 when there is none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private String currentTitle;

    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. Position and duration are read only while it
     * is true.
     */
    private boolean prepared;
    private int duration = -1;
    /**
     * Applied once in onPrepared and then reset to 0. Zero means the track starts from its
     * beginning.
     */
    private int seekOnPrepare;
    /**
     * Read in onPrepared: true starts playback, false leaves the track Paused.
     */
    private boolean playWhenReady;
    private boolean autoPlay = true;
    private boolean streaming;
    private boolean playingCachedFile;

    // A PLAY for a playlist the service does not hold waits here until that playlist arrives.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;

    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, because it then stops
            // rescheduling itself.
            if (state == State.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Read by the static playlist callbacks. onDestroy clears it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        } else if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The pending PLAY is dropped first, so a playlist that arrives after STOP does not
            // restart playback.
            clearPendingPlay();
            stop(true);
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance and previous work from the playlist's own index, so it is first set to
                // the track this service holds.
                playlist.setCurrentIndex(trackIndex);
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.setCurrentIndex(trackIndex);
                moveTo(playlist.previous());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop(true);
        // Only this instance is cleared, so a newer instance that already registered stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * The playlist manager loaded a saved playlist. A pending PLAY for its id plays from it. Called
     * on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * The playlist manager expanded a playlist; it passes the playlist as it was before. A pending
     * PLAY for its id plays from it only if that copy can play the track; otherwise the PLAY waits
     * for the expanded playlist, which the list screen hands over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist previous) {
        offerPlaylist(previous);
    }

    private static void offerPlaylist(final Playlist offered) {
        if (offered == null) return;
        // The callers run on a worker thread. The service's fields are only touched on the main
        // thread, so the offer is posted there. instance is read when the post runs, so a service
        // destroyed in between receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(offered);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes playlist the one the service plays. A copy of the playlist it holds (the same id)
     * takes over the current track and state; another playlist stops the current playback first.
     * A pending PLAY for this playlist's id then plays.
     */
    public void setPlaylist(Playlist newPlaylist) {
        adoptPlaylist(newPlaylist);
        if (newPlaylist != null) {
            playPending(newPlaylist);
        }
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        // The same object is already held, so there is nothing to change.
        if (newPlaylist == playlist) return;
        // A copy of the held playlist keeps playback going. The track is looked up again by uri
        // because the copy may order it differently. trackIndex becomes -1 when the copy lacks the
        // track.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                if (trackIndex != -1) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
        } else {
            // A different playlist ends the current playback, and the old playlist is marked
            // Stopped.
            if (state != State.Stopped) {
                stop(true);
            }
            if (playlist != null) {
                playlist.playerState = State.Stopped;
            }
            trackIndex = -1;
            currentItem = null;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The playlist mirrors the player state. setState keeps it in sync from here on.
            playlist.playerState = state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a newly prepared track starts by itself. When false, the track is prepared and held
     * paused at its start position until the next PLAY.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerMode;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /** A track is preparing, playing or paused. */
    public boolean isActive() {
        return state != State.Stopped;
    }

    /** The player holds a prepared track, so position and duration are known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** The current track plays from its remote address. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The current track plays from its downloaded copy. */
    public boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    /** The current item, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The title of the current track, or the no_track text. */
    public String getCurrentTitle() {
        return currentTitle != null && currentTitle.length() > 0 ? currentTitle : getString(R.string.no_track);
    }

    /** The playback position in milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? duration : -1;
    }

    /**
     * Moves the prepared track to msec. While the track prepares, it starts there instead.
     */
    public void seekTo(int msec) {
        if (player == null) return;
        if (prepared) {
            player.seekTo(msec);
            broadcastPosition(msec);
        } else {
            seekOnPrepare = msec;
        }
    }

    private void handlePlay(Intent intent) {
        playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held here: ask its manager to load it, and play once it arrives.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            pendingTitle = title;
            // Without a load intent, the PLAY waits for setPlaylist or a manager callback to
            // deliver the playlist.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load can never happen, so the pending PLAY is dropped and the error is
                    // reported.
                    clearPendingPlay();
                    broadcastError(e.toString());
                }
            }
            return;
        }
        clearPendingPlay();
        play(index, seekTo, title);
    }

    private void playPending(Playlist offered) {
        // Only a playlist with the pending id may satisfy the pending PLAY.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(offered.id)) return;
        // A pending index of -1 starts at the first track.
        int index = pendingTrackIndex >= 0 ? pendingTrackIndex : 0;
        // The pending PLAY stays in place, so a later copy of the playlist, such as the expanded
        // one, can still satisfy it.
        if (!offered.isPlayable(index)) return;
        int seekTo = pendingSeekTo;
        String title = pendingTitle;
        // The pending values are copied out first, because clearing resets them to -1 and null.
        clearPendingPlay();
        adoptPlaylist(offered);
        play(index, seekTo, title);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingSeekTo = -1;
        pendingTitle = null;
    }

    /**
     * Plays the track at index (the current one, or the first, when index is -1). The track the
     * player already holds resumes; another one is prepared. seekTo is -1 when not given.
     */
    private void play(int index, int seekTo, String title) {
        if (playlist == null) return;
        // -1 means the current track, or the first track when there is none.
        if (index < 0) {
            index = trackIndex >= 0 ? trackIndex : 0;
        }
        if (!playlist.isPlayable(index)) return;
        AudioItem item = playlist.getItem(index);
        // The player already holds this track, so it resumes in place instead of preparing again.
        // This keeps the current position.
        if (player != null && index == trackIndex && item.isSame(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            setTitle(title);
            if (prepared) {
                if (state != State.Playing) {
                    startPlayback();
                }
            } else {
                // The track is still preparing. It starts once onPrepared runs, even when autoPlay
                // is off.
                playWhenReady = true;
                setState(State.Preparing);
            }
            return;
        }
        // "Not given" (-1) becomes 0, so for example -1 starts at 0 and 30000 starts 30 s in.
        prepareTrack(index, seekTo > 0 ? seekTo : 0, title);
    }

    /**
     * Next or previous gave index (-1: none, nothing changes). A stopped service only moves to the
     * track; otherwise the track plays.
     */
    private void moveTo(int index) {
        // Callers only reach this with a non-null playlist.
        if (index == -1 || !playlist.isValidIndex(index)) return;
        // Stopped: only the selection moves. No player is created.
        if (state == State.Stopped) {
            trackIndex = index;
            currentItem = playlist.getItem(index);
            playlist.setCurrentIndex(index);
            setTitle(null);
            broadcastTrackChanged();
        } else {
            prepareTrack(index, 0, null);
        }
    }

    /**
     * Releases any player and prepares the track at index: from its downloaded copy when the cache
     * holds one, an asset through the asset manager, else from its file or remote address.
     */
    private void prepareTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The same index and item means re-preparing the same track. Then there is no
        // TRACK_CHANGED broadcast and its cache status is not reset.
        boolean trackChanged = index != trackIndex || !item.isSame(currentItem);
        if (player != null) {
            // Progress is saved before the release, because getPosition returns -1, which is not
            // saved, once the player is gone.
            saveProgress(getPosition());
            releasePlayer();
        }
        // The previous item is marked STOPPED only when another track replaces it during playback.
        if (trackChanged && currentItem != null && state != State.Stopped) {
            setCacheStatus(currentItem.uri, CacheItem.Status.STOPPED);
        }
        trackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (trackChanged) {
            broadcastTrackChanged();
        }
        setTitle(title);

        // Set after releasePlayer, which resets seekOnPrepare to 0.
        seekOnPrepare = seekTo;
        playWhenReady = autoPlay;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedFilePath(item.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                playingCachedFile = true;
            } else if (item.isAsset()) {
                // Assets live under the playlist's folder when it has one. For example, folder
                // "talks" and uri "a.mp3" open "talks/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the caller to close the descriptor as soon as
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
                // Only this branch can mark the track as streaming. Cached files and assets report
                // PLAYING status.
                streaming = item.isRemote();
            }
            // Preparing is set before prepareAsync, so the Paused or Playing state set in
            // onPrepared comes after it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set up the source releases the player and broadcasts an error. The
            // state ends as Stopped.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The path of the item's downloaded copy, or null when the cache holds none or its file is
     * gone.
     */
    static String getCachedFilePath(String uri) {
        // With no cache registered under this name, every track plays from its own source.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getItem(uri).path;
            // An entry whose file was deleted falls back to the item's own source.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only callbacks from the current player count.
        if (mp != player) return;
        prepared = true;
        duration = mp.getDuration();
        // A seek of 0 is skipped because playback already starts at the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        seekOnPrepare = 0;
        if (playWhenReady) {
            startPlayback();
        } else {
            // Reached when autoPlay is off or when PAUSE arrived while preparing.
            setState(State.Paused);
        }
    }

    /**
     * The playlist decides what follows: under ONE_TRACK the same track, under ALL_TRACKS the next
     * one (the last wraps to the first); with repeat off in MANUAL advance mode playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        handler.removeCallbacks(positionUpdater);
        // The finished track's progress is reset, so the next play starts from its beginning.
        saveProgress(0);
        releasePlayer();
        int next = -1;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
            next = playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        }
        // -1 means nothing follows, so the service stops. The player is already released, so no
        // position is kept.
        if (next == -1) {
            stop(false);
            stopSelf();
        } else {
            prepareTrack(next, 0, null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void startPlayback() {
        // Callers only get here with a prepared player and a current item.
        player.start();
        setCacheStatus(currentItem.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        setState(State.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            // The position is saved, so a later play can resume from it through the cache.
            saveProgress(getPosition());
        } else if (state == State.Preparing) {
            // Pausing while preparing makes onPrepared hold the track Paused instead of starting
            // it.
            playWhenReady = false;
        } else {
            return;
        }
        setCacheStatus(currentItem.uri, CacheItem.Status.PAUSED);
        setState(State.Paused);
    }

    /**
     * Ends playback and keeps the current track. keepPosition saves where it stopped for the next
     * play.
     */
    private void stop(boolean keepPosition) {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            if (keepPosition) {
                saveProgress(getPosition());
            }
            releasePlayer();
        }
        // STATE_CHANGED and the STOPPED status are sent only on a real change, so repeated stops
        // broadcast once.
        if (state != State.Stopped) {
            if (currentItem != null) {
                setCacheStatus(currentItem.uri, CacheItem.Status.STOPPED);
            }
            setState(State.Stopped);
        }
    }

    /**
     * The player failed: playback stops and the error is broadcast after the state.
     */
    private void fail(String reason) {
        // Captured before release. releasePlayer leaves currentItem set, so the error can name it.
        AudioItem item = currentItem;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (item != null) {
            setCacheStatus(item.uri, CacheItem.Status.STOPPED);
        }
        setState(State.Stopped);
        // The error names the title, else the uri. With no item the name is empty.
        String name = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastError(getString(R.string.error_message, name + " (" + reason + ")"));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so no prepared state survives a release.
        prepared = false;
        duration = -1;
        seekOnPrepare = 0;
        streaming = false;
        playingCachedFile = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerMode);
        // The extra is null when there is no current item.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The now playing text is the title the PLAY named, else the track's own title.
     */
    private void setTitle(String title) {
        String newTitle = title != null && title.length() > 0 ? title
                : (currentItem != null ? currentItem.title : null);
        // The broadcast is sent only when the text actually changes. A null title is compared
        // safely.
        if (newTitle == null ? currentTitle != null : !newTitle.equals(currentTitle)) {
            currentTitle = newTitle;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TITLE, getCurrentTitle());
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        // There is nothing to attach a position to without a current item.
        if (currentItem == null) return;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the current track's position in the cache, from where the screens resume it.
     */
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A negative position means no prepared track. Such a position is never saved, so an
        // earlier saved position stays.
        if (cache != null && currentItem != null && currentItem.uri != null && position >= 0) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    /**
     * Shows the playback state of an item in the cache, which the list rows and the episode
     * screen's status line show.
     */
    private void setCacheStatus(String uri, CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && uri != null) {
            cache.setStatus(uri, status);
        }
    }
}
