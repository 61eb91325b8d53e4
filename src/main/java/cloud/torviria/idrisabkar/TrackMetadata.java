package cloud.torviria.idrisabkar;

import android.media.MediaMetadataRetriever;

/**
 * What a fetch found out about a track: for a stream, the SHOUTcast server's status line; for a
 * file, its tags. Text fields are never null.
 */
public class TrackMetadata {

    /**
     * The text fields are "" rather than null, so callers never need a null check.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "", "", "", "");

    /** 1 when the stream's source is connected, 0 when not. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(int status, int currentListeners, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle, String artist,
                         String album, String year) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null text becomes "", which keeps the class rule that text fields are never null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The one shared instance that stands for "nothing found"; callers compare by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title, artist, album and year tags of the retriever's source, or {@link #empty()} when
     * it has none of them.
     */
    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When no tag is found the shared instance is returned, so a comparison with empty() by
        // identity holds.
        if (title == null && artist == null && album == null && year == null) return EMPTY;
        // The stream fields are 0 because a file has no server status.
        return new TrackMetadata(0, 0, 0, 0, 0, 0, title, artist, album, year);
    }

    /** The title of the song playing on the stream, or the file's title tag; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
