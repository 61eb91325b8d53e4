package cloud.torviria.idrisabkar;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by key (an episode's remote uri), at most the capacity given. When a new
 * entry would exceed it, the entry used least recently is dropped; if its file was retained, the
 * file is deleted and the result reported to deleteCallback. Every change of an entry's status is
 * reported to statusCallback. The methods may be called from any thread.
 *
 * A cache file is UTF-8 JSON:
 * {"version":1,"items":[{"key":"http://...","fileName":"ep1.mp3","path":"/.../Podcasts/ep1.mp3",
 * "retained":true,"progress":0,"status":"DOWNLOADED"}, ...]}, the entry used least recently first.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDelete(String from, String path, boolean success);
    }

    /**
     * The capacity is 0, so any entry added is dropped at once (size 1 > 0) and the map stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusCallback;
    DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    private final List<CacheItem> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // With access order true, every get or put moves the entry to the end, so iteration runs
        // least recent first, which is the file's order. containsKey and iteration do not count as
        // use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // put calls this after inserting. For example, with capacity 2, adding a third key
                // drops the eldest. Files are not deleted here, under the lock; deleteEvicted
                // handles the collected entries after the lock is released.
                if (size() > AudioCacheMap.this.capacity)
                {
                    evicted.add(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public final synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty one for an unknown key.
     */
    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A copy is returned so callers can't change an entry without holding the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public final synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The key's file is the one to play: the entry is retained.
     */
    public final synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.retained;
    }

    public final synchronized CacheItem.Status getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public final synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    // The setters add an entry for a key the map does not hold yet.

    public final void setStatus(String key, CacheItem.Status status)
    {
        CacheItem.Status old;
        synchronized (this)
        {
            // obtain may drop another entry for room. Its file is deleted in finishChange, outside
            // the lock.
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        // Callbacks run outside the lock, so a listener may call back into the map.
        finishChange(key, old, status);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        CacheItem.Status old;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            old = item.status;
            item.progress = progress;
            item.status = status;
        }
        finishChange(key, old, status);
    }

    public final void setProgress(String key, int progress)
    {
        synchronized (this)
        {
            obtain(key).progress = progress;
        }
        deleteEvicted();
    }

    public final void setRetained(String key, boolean retained)
    {
        synchronized (this)
        {
            obtain(key).retained = retained;
        }
        deleteEvicted();
    }

    public final void setFilePath(String key, String path)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.path = path;
            // For example, "/x/Podcasts/ep1.mp3" gives the fileName "ep1.mp3".
            item.fileName = new File(path).getName();
        }
        deleteEvicted();
    }

    /**
     * The folder downloads are kept in: the Podcasts folder of the external storage.
     */
    public final String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * A path under getDirectory() named after the last segment of the uri's path. When another
     * entry already keeps its file under that name, the name is prefixed with the uri's hash.
     */
    public final synchronized String createFilePath(String from)
    {
        String name = Uri.parse(from).getLastPathSegment();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes "_", so "ep
        // 1.mp3" becomes "ep_1.mp3". A uri with no path gives "".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // A name made only of dots, such as "..", or an empty name becomes "audio", so the path
        // never names the folder or its parent.
        if (name.replace(".", "").length() == 0) name = "audio";
        File file = new File(getDirectory(), name);
        for (CacheItem item : items.values())
        {
            if (!from.equals(item.key) && file.getPath().equals(item.path))
            {
                // The clash check compares against the paths the entries hold, not against the
                // files on disk.
                file = new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name);
                break;
            }
        }
        return file.getPath();
    }

    /**
     * Takes in the entries of other, which are the newer ones: for a key both maps hold, other's
     * status (unless NONE), progress (if above 0) and file (if it has one, with its retained flag)
     * replace this map's.
     */
    public final void mergeFrom(AudioCacheMap other)
    {
        List<CacheItem> incoming = new ArrayList<>();
        // The other map's lock and this map's lock are never held together, so two maps merging
        // into each other at once can't deadlock.
        synchronized (other)
        {
            for (CacheItem item : other.items.values()) incoming.add(item.copy());
        }
        List<CacheItem> changed = new ArrayList<>();
        synchronized (this)
        {
            for (CacheItem o : incoming)
            {
                CacheItem item = obtain(o.key);
                CacheItem.Status old = item.status;
                if (o.status != CacheItem.Status.NONE) item.status = o.status;
                // A progress of 0 or -1 counts as none saved, so this map's value stays.
                if (o.progress > 0) item.progress = o.progress;
                if (o.path.length() > 0)
                {
                    item.path = o.path;
                    item.fileName = o.fileName;
                    item.retained = o.retained;
                }
                if (item.status != old) changed.add(item.copy());
            }
        }
        deleteEvicted();
        AudioCacheApi.StatusListener listener = statusCallback;
        if (listener != null)
        {
            for (CacheItem item : changed) listener.onStatusChanged(item.key, item.status);
        }
    }

    /**
     * Writes the map to file.
     */
    final void writeTo(File file) throws IOException
    {
        // This is the class lock that readFrom and AudioCacheUpdater also take, so cache file
        // reads and writes never overlap. toJson then takes the instance lock. The order is always
        // class, then instance; code must never take them the other way round.
        synchronized (AudioCacheMap.class)
        {
            byte[] data;
            try
            {
                data = toJson().toString().getBytes("UTF-8");
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            // FileOutputStream empties the file before writing.
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Reads a map written by writeTo, with the service's capacity and no callbacks.
     */
    static AudioCacheMap readFrom(File file) throws IOException
    {
        String text;
        synchronized (AudioCacheMap.class)
        {
            InputStream in = new FileInputStream(file);
            try
            {
                text = new String(Playlist.readAll(in), "UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        // The "version" field is not read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                // Entries are added in file order, least recent first, which rebuilds the access
                // order. If the file holds more entries than the capacity, the oldest are dropped.
                // Their files, if retained, are deleted at the map's next change.
                CacheItem item = map.obtain(o.getString("key"));
                item.fileName = o.getString("fileName");
                item.path = o.getString("path");
                item.retained = o.getBoolean("retained");
                item.progress = o.getInt("progress");
                // valueOf throws IllegalArgumentException for a name that is not a Status.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A missing field or unknown status makes the whole file unreadable.
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }

    private synchronized JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            JSONObject o = new JSONObject();
            o.put("key", item.key);
            o.put("fileName", item.fileName);
            o.put("path", item.path);
            o.put("retained", item.retained);
            o.put("progress", item.progress);
            o.put("status", item.status.name());
            array.put(o);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    /**
     * The entry for key, added if missing. Called with the lock held.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void finishChange(String key, CacheItem.Status old, CacheItem.Status status)
    {
        deleteEvicted();
        // The listener is read once into a local, so setting it to null concurrently can't fail
        // between the check and the call.
        AudioCacheApi.StatusListener listener = statusCallback;
        if (old != status && listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Deletes the files of retained entries that were dropped for room and reports each result.
     * A file already gone counts as deleted.
     */
    private void deleteEvicted()
    {
        List<CacheItem> gone;
        synchronized (this)
        {
            // The list is taken and cleared under the lock, so each dropped entry is handled by
            // one caller only.
            if (evicted.isEmpty()) return;
            gone = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (CacheItem item : gone)
        {
            if (item.retained && item.path.length() > 0)
            {
                File file = new File(item.path);
                boolean success = file.delete() || !file.exists();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                {
                    callback.onDelete(item.key, item.path, success);
                }
            }
        }
    }
}
