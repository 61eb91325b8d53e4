package cloud.torviria.idrisabkar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset. Execute it with the asset's
 * descriptor, which it closes when done.
 */
public class AssetFetchTask extends LoadTask<AssetFileDescriptor> {

    private final StreamingTrackMetadataListener listener;

    public AssetFetchTask(StreamingTrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the package file, so the offset and length select
            // the asset's bytes within it.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackMetadata.fromTags(retriever);
        } catch (RuntimeException x) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read.
            return TrackMetadata.empty();
        } finally {
            // The retriever is released on every path, including after a failed read.
            RemoteFetchTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException x) {
                // nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // After a failed read the listener gets TrackMetadata.empty().
        listener.onTrackMetadataFetched(trackMetadata);
    }
}
