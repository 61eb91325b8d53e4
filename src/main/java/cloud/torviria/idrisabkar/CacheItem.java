package cloud.torviria.idrisabkar;

import android.content.Context;

/**
 * One entry of the download cache, keyed by the episode's remote uri: the name and full path of
 * its local file, whether that file is kept (retained), the saved playback position in
 * milliseconds and the entry's status.
 */
public class CacheItem
{
    /**
     * Each status has the text the status line shows for it.
     */
    public enum Status
    {
        /**
         * The order of the constants here decides their ordinal values.
         */
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId)
        {
            this.textId = textId;
        }

        public String getText(Context context)
        {
            return context.getString(textId);
        }
    }

    public final String key;
    /**
     * Fields start as empty strings, never null, so readers need no null checks.
     */
    public String fileName = "";
    public String path = "";
    public boolean retained;
    /**
     * The saved playback position in milliseconds. 0 means the episode starts from its beginning.
     */
    public int progress;
    public Status status = Status.NONE;

    /**
     * Only classes in this package create entries.
     */
    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * A copy, so a caller never holds an entry the map is still changing.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem(key);
        item.fileName = fileName;
        item.path = path;
        item.retained = retained;
        item.progress = progress;
        item.status = status;
        return item;
    }

    /**
     * The entry for an unknown key: no file, not retained, status NONE.
     */
    public static CacheItem empty()
    {
        // A new object on each call, so callers may change it freely.
        return new CacheItem("");
    }
}
