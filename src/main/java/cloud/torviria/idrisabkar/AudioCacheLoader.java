package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the app's files folder), registers the map under that name
 * with AudioCacheService.registerCache and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read, CANCELLED when the service is stopped before the map is
 * registered. Each broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * This is volatile because onDestroy sets it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra("cloud.torviria.idrisabkar.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0)
        {
            result = "cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.ERROR";
        }
        else
        {
            // getFileStreamPath throws IllegalArgumentException for a name that contains a path
            // separator.
            File file = getFileStreamPath(filename);
            if (!file.exists())
            {
                result = "cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            else
            {
                try
                {
                    AudioCacheMap map = AudioCacheMap.readFrom(file);
                    // The check comes after the read, so a stop during the read still keeps the
                    // map from being registered.
                    if (stopped)
                    {
                        result = "cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.CANCELLED";
                    }
                    else
                    {
                        AudioCacheService.registerCache(filename, map);
                        result = "cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.LOADED";
                    }
                }
                catch (IOException e)
                {
                    result = "cloud.torviria.idrisabkar.AudioCacheLoader.broadcast.ERROR";
                }
            }
        }
        Intent bi = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be in the filter.
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // For ERROR on a missing name, this is null.
        bi.putExtra("cloud.torviria.idrisabkar.extra.FILENAME", filename);
        bi.putExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.idrisabkar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
}
