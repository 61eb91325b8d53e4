/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI, starts
 * downloads through FileDownloader, and persists or reloads the map through AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Those helpers reply with local broadcasts, which four
 * inner receivers turn into changes of shared state: the current map, its file name, the names of
 * running loads and saves, and the set and count of running downloads. Item status changes stamp a
 * change time, and a save runs only when that time is newer than the last completed save start.
 * onCreate must run first, because it creates the broadcast manager and registers the receivers
 * everything else depends on.
 */
package cloud.torviria.idrisabkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods near the end delegate to whichever map is current. When there is none,
 * as after onDestroy, they return fixed defaults.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Preference file holding one boolean per cache file name under the prefix below. markNotFound
     * sets the flag, and loadFile reads it to skip merge requests for that file.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String KEY_PREFIX_NOT_FOUND = "notfound_";

    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through this
     * process-local manager, so nothing here works before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate tests
     * for null to avoid registering twice, and onDestroy clears it again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the progress updates only replace the text and progress bar of
     * one shared notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped on every status change and after loads. A save is due only while this exceeds
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that finished, not its end time, so changes made while
     * a save runs still count as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file a save is running for. Saver replies for any other name are ignored, and
     * startSaver refuses a second save of this same name.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load is running for. Loader replies for other names are ignored,
     * and startLoader refuses to start this name again.
     */
    private String loadingFileName;
    /**
     * File the current map belongs to. Empty means none is chosen yet, which makes setCurrentFile
     * merge the current items into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * File whose load waits for the running save to end. Any saver reply for the running save
     * starts it and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Number of downloads holding the foreground notification. It is raised in
     * showForegroundNotification, lowered by each completion, cancel or error handled for a
     * tracked or current-file download, and clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. It is reset to null whenever its last entry is removed, so
     * every reader must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Receives each status change after the local broadcast has gone out.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Static map from cache file name to map, shared by every instance of this service. It is
     * created on first registration and is how maps reach the saver and survive a change of
     * current file.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Used as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises the download count once and must be matched by exactly one decrement in a
     * completion handler. It reuses the notification id of the progress updates, so those replace
     * this notification in place.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader broadcasts. A report counts for the current map either when the
     * download was tagged with the current file name, or when the current map already holds the
     * URI.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The tag is the current file name at the moment the download was started. It differs
            // from currentFileName if the current file has changed since then.
            String action = intent.getAction();
            String taggedFilename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME");
            // downloads started for another cache file are only handled if the current cache knows the item
            boolean isActiveCache = taggedFilename != null && taggedFilename.equals(currentFileName);
            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                // Reports with an empty URI, or for items unknown to the current map, are ignored.
                if (from != null && from.length() > 0 && (isActiveCache || cache.containsItem(from)))
                {
                    String to = intent.getStringExtra("cloud.torviria.idrisabkar.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // Tracked here as well as in startDownload, so a download started for another
                    // file still lowers the count when it finishes.
                    trackPending(from);
                    broadcastDownloading(from, to);
                }
            }

            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isActiveCache || cache.containsItem(from))
                    {
                        String to = intent.getStringExtra("cloud.torviria.idrisabkar.extra.TO_PATH");
                        // The item is marked retained before the status changes to DOWNLOADED.
                        cache.setRetained(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay is triggered only when the request asked for it and supplied a
                        // pending intent. A cancelled pending intent is ignored, so the
                        // bookkeeping below still runs.
                        if (intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false)) {
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplayIntent != null) {
                                try {
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because afterwards
                        // isPending would return false and the count would never drop.
                        boolean decrementCount = isActiveCache || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        if (decrementCount) {
                            activeDownloads--;
                            // When the last download ends, pending changes are saved and the
                            // foreground notification is removed with it.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every download not tagged with the current file, whether or not the
                    // current map also took it, so the owning file records the finished download
                    // as well.
                    if (!isActiveCache)
                    {
                        // record the download in the cache file it was started for
                        String savePath = intent.getStringExtra("cloud.torviria.idrisabkar.extra.TO_PATH");
                        if (taggedFilename != null && taggedFilename.length() > 0 && from != null && from.length() > 0 && savePath != null && savePath.length() > 0)
                        {
                            // The original extras are copied first and then overridden by the file
                            // name, key and path, so the explicit values win over any same-named
                            // extras.
                            Intent updaterIntent = new Intent("cloud.torviria.idrisabkar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME", taggedFilename);
                            updaterIntent.putExtra("cloud.torviria.idrisabkar.extra.KEY", from);
                            updaterIntent.putExtra("cloud.torviria.idrisabkar.extra.PATH", savePath);
                            // AudioCacheUpdater later replies with its own broadcasts, which
                            // AudioCacheUpdaterReceiver handles.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isActiveCache || cache.containsItem(from)))
                {
                    // Missing extras read as zero bytes.
                    long progress = intent.getLongExtra("cloud.torviria.idrisabkar.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("cloud.torviria.idrisabkar.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("cloud.torviria.idrisabkar.extra.TO_PATH");
                    String rawName = "";
                    if (toPath != null)
                    {
                        // Forward slash is tried first, then backslash. For example,
                        // "/data/audio/a.mp3" gives "a.mp3", "dir\\b.mp3" gives "b.mp3", and
                        // "c.mp3" has no separator and is used whole.
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = toPath.lastIndexOf('\\');
                        if (separatorIndex >= 0)
                        {
                            rawName = toPath.substring(separatorIndex + 1);
                        }
                        else
                        {
                            rawName = toPath;
                        }
                    }
                    // The reused builder keeps its title, icon and flags, and only the text and
                    // progress bar change. Notifying with the same id updates the foreground
                    // notification rather than adding a new one.
                    Notification n = getNotificationBuilder().setContentText(rawName)
                            .setProgress((int) size, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
                return;
            }

            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isActiveCache || cache.containsItem(from)))
                {
                    // Only the status changes here. A cancelled download sends no download
                    // broadcast of its own.
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                    // Uses the same counting rule as completion: downloads for the current file
                    // and tracked downloads lower the count.
                    if (isActiveCache || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("cloud.torviria.idrisabkar.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isActiveCache || cache.containsItem(from)))
                {
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is relayed in an AudioCache ERROR
                    // broadcast. Otherwise the generic error with an empty file is sent.
                    if (error != null && error.length() > 0)
                    {
                        Intent bi = new Intent();
                        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra("cloud.torviria.idrisabkar.extra.FILE", error);
                        broadcastManager.sendBroadcast(bi);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (isActiveCache || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * With a live instance the check happens in place. Without one, the service is started with
     * ONLY_IF_CHANGED, and onStartCommand then saves only if hasUnsavedChanges is true.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
        {
            service.saveIfChanged();
        }
        else
        {
            Intent si = new Intent("cloud.torviria.idrisabkar.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            si.putExtra("cloud.torviria.idrisabkar.extra.ONLY_IF_CHANGED", true);
            context.startService(si);
        }
    }

    /**
     * An empty name does nothing, and a null map unregisters the name. ConcurrentHashMap rejects
     * null keys and values, which these checks keep out.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0) return;
        if (cacheRegistry == null)
        {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (map != null)
        {
            cacheRegistry.put(filename, map);
        }
        else
        {
            cacheRegistry.remove(filename);
        }
    }
    /**
     * apply writes the flag asynchronously, but later reads through the same SharedPreferences
     * instance see it at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(KEY_PREFIX_NOT_FOUND + filename, true);
        editor.apply();
    }
    /**
     * Given to every map this service creates or adopts. It reports the outcome of a delete as a
     * DELETED broadcast, or as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String from, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(from, path);
            }
            else
            {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced when a file is selected or merged, and set to null in onDestroy, after which the
     * public accessors return their defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
    /**
     * The timestamp set here is what makes saveIfChanged actually save, so any map that should be
     * persisted needs this callback attached.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles AudioCacheLoader replies. Plain loads come from startLoader, and merge-and-delete
     * loads come from loadFile.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;
                boolean merge = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE", false);
                if (!merge)
                {
                    // A load for a file that is no longer current is ignored, and its
                    // loadingFileName entry is left as it is.
                    if (fileName.equals(currentFileName))
                    {
                        // Re-selects the registered map for the file and merges in the items
                        // collected in the current map while loading ran. If the registry has no
                        // map for it, selectCache creates another placeholder and starts another
                        // load.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        // Stamping a change makes the next saveIfChanged write the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so startLoader accepts this file again from now on.
                        loadingFileName = "";
                    }
                }
                else
                {
                    // merge the current items into the loaded cache, then drop the loaded file
                    boolean deleted = false;
                    // Merging the current file into itself is skipped.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                    {
                        AudioCacheMap loaded = AudioCacheService.getCache(fileName);
                        if (loaded != null)
                        {
                            // Re-pointing both callbacks makes the adopted map report deletes and
                            // status changes through this service.
                            loaded.deleteCallback = deleteCallback;
                            loaded.statusCallback = statusCallback;
                            if (loaded != cache && cache != null)
                            {
                                loaded.mergeFrom(cache);
                            }
                            // The adopted map becomes current under currentFileName, and the
                            // merged file's own entry is removed below. For example, with "b"
                            // current and "a" merged, a's map ends up holding both sets of items,
                            // is registered as "b", and "a" is deleted and flagged.
                            cache = loaded;
                            registerCache(currentFileName, cache);
                            File cf = getFileStreamPath(fileName);
                            String cfPath = cf.getAbsolutePath();
                            if (cf.exists())
                            {
                                // The result of deleting the merged file is not used.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                {
                                    @Override
                                    public void onDeleteFinished(boolean success) {}
                                });
                                task.execute(cfPath);
                            }
                            // Flagging the file makes later loadFile calls skip it.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                            {
                                cacheRegistry.remove(fileName);
                            }
                            deleted = true;
                        }
                    }
                    // No LOADED broadcast is sent when no registered map was found for the file.
                    if (deleted)
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                // Only the load this service is waiting for is reported, and clearing the name
                // lets it be retried.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only flagged, so it is not requested
                // again. For a plain load, the error is reported.
                if (merge)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without a broadcast.
                if (!merge)
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Refuses an empty name or the file already loading. loadingFileName is set before the service
     * starts, so a second call before the reply is ignored.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(i);
            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * If the file is not in the registry, a new map is registered and used at once, and a load
     * is started in the background. With mergeCurrent, the current items are merged into the
     * selected map, registered or new.
     */
    private void selectCache(String filename, boolean mergeCurrent)
    {
        // Registry lookup. A null result means neither a load nor a save has registered this file
        // in this process.
        AudioCacheMap loaded = AudioCacheService.getCache(filename);
        if (loaded == null)
        {
            // Without mergeCurrent, items in the previous map survive only if they were saved or
            // registered under their own file name first.
            AudioCacheMap placeholder = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            placeholder.statusCallback = statusCallback;
            if (mergeCurrent && cache != null) placeholder.mergeFrom(cache);
            cache = placeholder;
            // The placeholder is registered before the load starts, so the name already resolves
            // to it.
            registerCache(filename, cache);
            startLoader(filename);
            // Set after the load starts but before its LOADED reply can arrive, so the reply finds
            // this file current.
            currentFileName = filename;
            return;
        }

        // An adopted map is re-pointed at this service's callbacks.
        loaded.deleteCallback = deleteCallback;
        loaded.statusCallback = statusCallback;
        // Skipped when the registered map is already the current one, since a map would otherwise
        // merge into itself.
        if (mergeCurrent && cache != null && loaded != cache)
        {
            loaded.mergeFrom(cache);
        }
        cache = loaded;
        currentFileName = filename;
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under the current file name only when changes are newer than the last
     * finished save. startSaver ignores an empty name.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * The status travels as its enum name, so receivers must parse it by name.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status)
    {
        // Like every broadcast here, it carries CATEGORY_DEFAULT, so receiving filters must list
        // that category, as this service's own filters do.
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.STATUS_CHANGE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.STATUS", status.name());
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILE", key);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDownloading(String from, String to)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADING");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
        bi.putExtra("cloud.torviria.idrisabkar.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDownloaded(String from, String to)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
        bi.putExtra("cloud.torviria.idrisabkar.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Used only by startDownload when the file already exists and no forced download was asked
     * for.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
        bi.putExtra("cloud.torviria.idrisabkar.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDeleted(String from, String to)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
        bi.putExtra("cloud.torviria.idrisabkar.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastLoaded(String filename)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastCancelled(String filename)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * FILE carries the item key the message refers to.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE", message);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILE", file);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * An empty FILE marks an error not tied to a single item.
     */
    final void broadcastError()
    {
        Intent bi = new Intent();
        bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILE", "");
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Handles AudioCacheSaver replies. Each reply ends the running save only if it names the file
     * being saved.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // For example, a save started at 1200, a change at 1250 and SAVED arriving at
                    // 1300 leave lastSaveTime at 1200, which is below 1250, so the change still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent bi = new Intent();
                    bi.setAction("cloud.torviria.idrisabkar.AudioCache.broadcast.SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bi);
                    savingFileName = "";
                    // A queued load starts only after the save has finished, so the file is read
                    // after it has been written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // lastSaveTime is left unchanged, so the changes remain unsaved and a later
                    // saveIfChanged retries.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // As with cancel, the save time stays the same and the queued load still
                    // starts.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds. For example, a change at 1000 after a save at 900
     * means there are unsaved changes. A save started at 1200 clears that once it finishes, until
     * the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps the
     * frequent progress updates from alerting again, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The intent carries only the file name, so the map reaches the saver through the registry
     * entry made just before it starts. A request for the name already being saved is ignored, and
     * a null map or empty name does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() == 0 || map == null) return;
        if (!fileName.equals(savingFileName))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, map);
            i.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Becomes lastSaveTime once SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    private void saveFile(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * The set is created lazily, and adding a URI already present changes nothing.
     */
    private void trackPending(String from)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String from)
    {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }


    /**
     * Handles replies from AudioCacheUpdater, started when a download tagged with another file
     * finished.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.KEY");
                // Replies without a key are ignored before any autoplay.
                if (from == null || from.length() <= 0) return;
                String to = intent.getStringExtra("cloud.torviria.idrisabkar.extra.PATH");
                if (intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false))
                {
                    PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT");
                    if (pendingAutoplayIntent != null)
                    {
                        try
                        {
                            pendingAutoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }
                // A tracked download lowers the foreground count. An untracked one is only
                // announced.
                if (isPending(from))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(from, to);
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.KEY");
                if (from != null && from.length() > 0)
                {
                    // A cancel with no tracked download changes nothing and sends no broadcast.
                    if (isPending(from))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.KEY");
                // Untracked errors are dropped without a broadcast.
                if (from != null && from.length() > 0
                        && (isPending(from)))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Each accessor below delegates to the current map. With no map they return false,
     * CacheItem.empty(), an empty string, -1 or Status.NONE.
     */
    public final boolean containsItem(String from)
    {
        if (cache != null)
        {
            return cache.containsItem(from);
        }
        return false;
    }

    public final CacheItem getItem(String from)
    {
        if (cache != null)
        {
            return cache.getItem(from);
        }
        return CacheItem.empty();
    }

    public final String getFileName(String from)
    {
        if (cache != null)
        {
            return cache.getFileName(from);
        }
        return "";
    }

    public final String getFilePath(String from)
    {
        if (cache != null)
        {
            return cache.getFilePath(from);
        }
        return "";
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final boolean isCached(String from)
    {
        if (cache != null) return cache.isCached(from);
        return  false;
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        if (cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final int getProgress(String key)
    {
        if (cache != null) return cache.getProgress(key);
        return -1;
    }

    @Override
    public final CacheItem.Status getStatus(String key)
    {
        if (cache != null) return cache.getStatus(key);
        return CacheItem.Status.NONE;
    }

    public final String getCacheDirectory()
    {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    /**
     * Requests a merge-and-delete load, handled in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver. The name must not be null. Files flagged as not found, and the
     * current file, are skipped.
     */
    public final void loadFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean(KEY_PREFIX_NOT_FOUND + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", fileName);
                i.putExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Each download started raises the foreground download count once. The completion, cancel and
     * error handlers lower it again.
     */
    public final boolean startDownload(String from, boolean force, boolean autoplay, PendingIntent pendingAutoplayIntent)
    {
        // A download already in flight reports success without starting a second one.
        if (isPending(from)) return true;
        if (cache != null && from != null && from.length() > 0)
        {
            // Unless forced, an item that is already cached and whose file still exists becomes
            // READY without downloading. If the file has gone, the item is downloaded again.
            if (!force && cache.isCached(from))
            {
                String to = cache.getFilePath(from);
                File outFile = new File(to);
                if (outFile.exists())
                {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }
            // Without a network, false is returned and the item's status is unchanged.
            if (NetworkCheck.isAvailable())
            {
                cache.setStatus(from, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // A fresh target path is stored before the intent reads it back on the next lines.
                cache.setFilePath(from, cache.createFilePath(from));
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
                i.putExtra("cloud.torviria.idrisabkar.extra.TO_PATH", cache.getFilePath(from));
                i.putExtra("cloud.torviria.idrisabkar.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver tell whether the finished download still
                // belongs to the current file.
                i.putExtra("cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("cloud.torviria.idrisabkar.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplayIntent != null)
                {
                    i.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                }
                i.putExtra("cloud.torviria.idrisabkar.extra.OVERWRITE", false);
                // A response of type text/html counts as a failed download, not an audio file.
                ArrayList<String> errorMimeTypes = new ArrayList<>();
                errorMimeTypes.add("text/html");
                i.putStringArrayListExtra("cloud.torviria.idrisabkar.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
                // The foreground notification and the count are raised before the downloader
                // starts, so the completion that lowers the count always follows the raise.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(i);
                trackPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * A download without autoplay.
     */
    public final boolean downloadFile(String from, boolean force)
    {
        return startDownload(from, force, false, null);
    }

    /**
     * Only queued or running items are cancelled. The outcome arrives later as a CANCELLED
     * broadcast from the downloader.
     */
    public final void cancelDownload(String from)
    {
        if (cache != null && from != null && from.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent i = new Intent("cloud.torviria.idrisabkar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("cloud.torviria.idrisabkar.extra.FROM_URI", from);
                i.putExtra("cloud.torviria.idrisabkar.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Returns true once the item passes the checks, even if its path is empty or deletion later
     * fails. The network must be available for any deletion to start.
     */
    public final boolean deleteCachedFile(final String from)
    {
        if (cache != null && from != null && from.length() > 0 && NetworkCheck.isAvailable() && cache.isCached(from))
        {
            final String filePath = cache.getFilePath(from);
            if (filePath != null && filePath.length() > 0)
            {
                if (new File(filePath).exists())
                {
                    // Deletion runs as a task. Only on success is the item un-retained, set READY
                    // and announced.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                cache.setRetained(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, filePath);
                            }
                            else
                            {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                }
                else
                {
                    // A file that is already gone is treated as deleted immediately, with no
                    // DELETED broadcast.
                    cache.setRetained(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setRetained(String from, boolean retained)
    {
        if (cache != null) cache.setRetained(from, retained);
    }

    /**
     * The name must not be null, and an empty name does nothing. With a current file, the old map
     * is registered and saved under its name, then the new file is selected without merging. With
     * no current file yet, the collected items move into the new one. After onDestroy there is no
     * map, and the new file is selected without merging.
     */
    public final void setCurrentFile(String newCurrent)
    {
        if (newCurrent.length() > 0)
        {
            if (cache != null)
            {
                if (newCurrent.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    AudioCacheService.registerCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
                else
                {
                    // no cache file selected yet: keep the current items in the new one
                    selectCache(newCurrent, true);
                    return;
                }
            }
            selectCache(newCurrent, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is returned for each bind, wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Expects an intent with an action. START and SET_ITEM only get the service created.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.START"))
        {
        }
        else if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
            // startSaver and startLoader ignore a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save runs even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveFile(filename);
            }
        }
        else if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            startLoader(filename);
        }
        else if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.DOWNLOAD"))
        {
            String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT");
            startDownload(from, force, autoplay, pendingAutoplayIntent);
        }
        else if (action.equals("cloud.torviria.idrisabkar.AudioCache.action.DELETE"))
        {
            String from = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FROM_URI");
            deleteCachedFile(from);
        }

        // The system does not recreate the service after killing it, so any state not yet saved is
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: every receiver below registers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkCheck.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The low-importance, silent channel
        // matches the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY map, so status changes are never attached to
        // EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the callback is what lets status changes stamp lastChangeTime and reach
        // listeners.
        cache.statusCallback = statusCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.idrisabkar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Name state is reset together with registering the receiver that clears it.
            savingFileName = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late reply changes state while the service shuts
        // down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name lets the final saveIfChanged below start even if an earlier
            // save never replied. Its SAVED reply is no longer received.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Pending changes are saved before the map is detached.
        saveIfChanged();
        if (cache != null)
        {
            // Registered maps may outlive the service, so their callbacks are detached to stop
            // them calling into this instance.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        // Nothing is freed or saved here beyond the base behaviour.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Removing the task neither saves nor stops the service here.
        super.onTaskRemoved(rootIntent);
    }
}
