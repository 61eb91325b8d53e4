package cloud.torviria.idrisabkar;

/**
 * Receives the result of an {@link AssetFetchTask} or a {@link RemoteFetchTask}.
 */
public interface StreamingTrackMetadataListener {

    /** @param trackMetadata the file's tags, or {@link TrackMetadata#empty()} when none were read */
    void onTrackMetadataFetched(TrackMetadata trackMetadata);
}
