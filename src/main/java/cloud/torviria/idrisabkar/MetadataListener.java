package cloud.torviria.idrisabkar;

/**
 * Receives the result of a {@link MetadataFetchTask}.
 */
public interface MetadataListener {

    /**
     * @param trackMetadata the stream's status, or {@link TrackMetadata#empty()} when it could not
     *                      be read
     * @param html the status page's text; on failure, the stream address that was tried
     */
    void onMetadataFetched(TrackMetadata trackMetadata, String html);
}
