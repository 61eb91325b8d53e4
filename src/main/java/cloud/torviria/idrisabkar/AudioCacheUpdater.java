package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded (retained, status DOWNLOADED) at PATH in the cache file
 * named by AUDIO_CACHE_FILENAME, and in the map registered under that name if there is one, then
 * broadcasts SAVED; ERROR when a value is missing or the file can't be read or written, CANCELLED
 * when the service is stopped before the change. Each broadcast echoes KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. It is started as a foreground service, so it shows a notification while it
 * runs.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * This ID differs from AudioCacheSaver's 2, so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * This is volatile because onDestroy sets it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored, and nothing is broadcast.
        if (intent == null || !"cloud.torviria.idrisabkar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.idrisabkar.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.idrisabkar.extra.PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
        {
            result = "cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.ERROR";
        }
        else
        {
            try
            {
                // The file is read, changed and written under the lock AudioCacheMap writes files
                // with, so a save of the same file can't come in between.
                synchronized (AudioCacheMap.class)
                {
                    // The stop is checked under the lock, so a stop seen after waiting out a save
                    // still prevents the write.
                    if (stopped)
                    {
                        result = "cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.CANCELLED";
                    }
                    else
                    {
                        File file = getFileStreamPath(filename);
                        // A missing file starts an empty map. The file is written from the map
                        // read here, not from the registered one.
                        AudioCacheMap map = file.exists() ? AudioCacheMap.readFrom(file)
                                : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        setDownloaded(map, key, path);
                        // The registered map is changed as well, so its status listener reports
                        // DOWNLOADED. Its instance lock is taken inside the class lock, which
                        // keeps the class-then-instance order.
                        AudioCacheMap registered = AudioCacheService.getCache(filename);
                        if (registered != null)
                        {
                            setDownloaded(registered, key, path);
                        }
                        // writeTo takes the class lock again. Java monitors are reentrant, so this
                        // does not block.
                        map.writeTo(file);
                        result = "cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.SAVED";
                    }
                }
            }
            catch (IOException e)
            {
                result = "cloud.torviria.idrisabkar.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent bi = new Intent(result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // On ERROR, KEY and PATH may be null.
        bi.putExtra("cloud.torviria.idrisabkar.extra.KEY", key);
        bi.putExtra("cloud.torviria.idrisabkar.extra.PATH", path);
        bi.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY",
                intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
        {
            bi.putExtra("cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    /**
     * The status is set last, so a status listener already sees the path and the retained flag.
     */
    private static void setDownloaded(AudioCacheMap map, String key, String path)
    {
        map.setFilePath(key, path);
        map.setRetained(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
}
