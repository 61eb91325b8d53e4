/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * also committed to private shared preferences under "STATUS", so the static isLoading,
 * isExpanding and isSavingOrExpanding helpers can read it from any ContextWrapper. The loaded or
 * expanded playlist lives in a static field shared by service instances and the static accessors.
 * Expand and save both work on that field, so a successful load or a setCurrentPlaylist call must
 * come first. Cancel requests are handled on the main thread in onStartCommand, which flags the
 * live loader and expander so the worker thread can stop early.
 */
package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25494_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared preferences file name and as the prefix for action and broadcast
     * strings.
     */
    private static final String PACKAGE_BASE =
            "cloud.torviria.idrisabkar.Podcast25494.PlaylistManager";
    private static final String PREFS_ID = PACKAGE_BASE;

    // One day
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    private static final String ACTION_PREFIX = PACKAGE_BASE + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra keys use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "cloud.torviria.idrisabkar.PlaylistManager.";
    private static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_STATUS= EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PACKAGE_BASE + ".";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors;
     * written only after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save, so onStartCommand and onDestroy only ever see the
     * most recent FileStore.
     */
    private volatile Playlist.FileStore playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared, so once set, every later load or expand in
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Podcast25494_PlaylistManager() {
        super("Podcast25494_PlaylistManager");
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when there are no preferences or no "STATUS" key; otherwise the stored text
     * must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(value);
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory field as well as the persisted copy; broadcastError reads the field,
     * so call this before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    // Broadcast to notify interested components
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status, so receivers can tell an error from a cancellation; the
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work; the intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is flagged directly; FileStore checks this state while it loads.
                    playlistLoader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Stops an expansion that is in progress; onHandleIntent then sees isCancelled
                    // and reports CANCELLED_EXPANDING.
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, and a loader that has already finished is never
        // marked cancelled; only NEW or LOADING loaders are flagged.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.state == Playlist.FileStore.State.NEW
                        || playlistLoader.state == Playlist.FileStore.State.LOADING) {
                    playlistLoader.state = Playlist.FileStore.State.CANCELLED;
                }
            }
        }

        // An expander is cancelled only if it has not yet finished.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.NEW
                    || playlistExpander.state == Playlist.Expander.State.EXPANDING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // START_LOADING
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // The default is one day when the extra is absent; createLoadIntent passes 0,
                // which turns off the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

                // A null or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, so any cancel flag wins even when a playlist was
                // read, and currentPlaylist keeps its old value.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported FAILED; that status goes out with the
                // NOT_LOADED broadcast.
                if (playlist != null) {
                    // Broadcast new playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
                    broadcast.putExtra(EXTRA_KEY_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Works from a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the playlist halfway through the expansion.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that errors after the field is replaced still report the id of the
                // playlist that was being expanded.
                String oldPid = playlistToExpand.id;

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = null;
                boolean saveAfterExpanding = false;

                // All four ids must be supplied: a missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

                // An empty name turns saving off, but a null name with the flag set still leads to
                // savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));

                if (!cancelled) {
                    Resources r = getResources();

                    if (playlistToExpand != null) {
                        if (r != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while tracks are added.
                            playlistExpander = new Playlist.Expander(playlistToExpand);
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata onto the expander so the built
                            // playlist keeps it.
                            playlistExpander.description = playlistToExpand.description;

                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.language = playlistToExpand.language;

                            // The four arrays are passed side by side, one entry per track, and
                            // build produces a new playlist object.
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    // Cancellation is checked before any resources are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }

                // Catches a cancel that arrives through the expander itself during addTracks or
                // build.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPid);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    // Broadcast new playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcast);

                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Lets other code install a playlist without a load, so that expand and save have something to
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     *  Loads a playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads, is not cancelled or FAILED, and passes the age
        // check; each outcome sets the matching status, which the caller then broadcasts.
        Playlist newPlaylist = null;

        // Published in the field before load starts, so a cancel on the main thread can flag this
        // loader while it is reading.
        playlistLoader = new Playlist.FileStore();
        try {
            // The age is measured from when the request began, not from when the load finished.
            long loaderStartTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.FileStore.State.FAILED)) {
                // With a max age of 86400000 and an age of 90000000 the file is STALE; a negative
                // age, meaning a timestamp in the future, is also stale; a max age of 0 or less
                // skips the check.
                long age = loaderStartTime - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; stale ones never reach it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it and
            // would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Needs a playlist and a non-empty name; otherwise it reports ERROR_SAVING without writing
     * anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the FileStore exists, so onDestroy will not mark this save's
            // loader as cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.FileStore(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Max age 0 disables the staleness check, so any readable file loads, however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast25494_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
