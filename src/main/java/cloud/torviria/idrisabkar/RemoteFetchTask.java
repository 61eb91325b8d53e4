package cloud.torviria.idrisabkar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a file at an address (http, https or a local
 * path). Execute it with the address.
 */
public class RemoteFetchTask extends LoadTask<String> {

    private final StreamingTrackMetadataListener listener;

    public RemoteFetchTask(StreamingTrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map; the two-argument form is the one that accepts http and https
            // addresses.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.fromTags(retriever);
        } catch (RuntimeException x) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an address it
            // cannot read.
            return TrackMetadata.empty();
        } finally {
            // Released on every path, including the early returns, so the native retriever never
            // outlives the fetch.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // The listener always gets a value, never null: either the tags or the shared empty
        // instance.
        listener.onTrackMetadataFetched(trackMetadata);
    }

    /**
     * Swallows any failure, so releasing can never replace the result being returned.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception x) {
            // Newer releases declare an IOException here; the retriever is gone either way.
        }
    }
}
