package cloud.torviria.idrisabkar;

/**
 * What a view needs to know of the download cache for an episode's uri.
 */
public interface AudioCacheApi
{
    /**
     * The saved playback position in milliseconds; -1 when the cache has no entry for the key.
     */
    int getProgress(String key);

    CacheItem.Status getStatus(String key);

    /**
     * Told of every change of an entry's status.
     */
    interface StatusListener
    {
        /**
         * The status passed is the new one.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
