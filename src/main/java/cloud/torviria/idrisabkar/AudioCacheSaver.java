package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that cache file (in the app's
 * files folder) and broadcasts SAVED; ERROR when no map is registered under the name or the file
 * can't be written, CANCELLED when the service is stopped before the file is written. Each
 * broadcast carries FILENAME. It is started as a foreground service, so it shows a notification
 * while it runs.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Each service has its own ID (2 here, 3 in AudioCacheUpdater), so both notifications can show
     * at once.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * This is volatile because onDestroy sets it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This starts in onCreate, before any work. On Android 8 and later, the channel
        // "audio_cache" must already exist, or the foreground notification is rejected.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
        // The map is looked up, not read from disk, so only a registered map is saved.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null)
        {
            result = "cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.ERROR";
        }
        else if (stopped)
        {
            result = "cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.CANCELLED";
        }
        else
        {
            // The stop is checked once, before the write. A stop during the write does not cancel
            // it.
            try
            {
                // writeTo holds the class lock, so it never overlaps AudioCacheLoader's read or
                // AudioCacheUpdater's change of a file.
                map.writeTo(getFileStreamPath(filename));
                result = "cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                result = "cloud.torviria.idrisabkar.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent bi = new Intent(result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
}
