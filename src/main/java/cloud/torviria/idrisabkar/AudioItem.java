package cloud.torviria.idrisabkar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode of the podcast, a stream, a file or the podcast's feed.
 * Items are made with {@link Builder} and do not change afterwards.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track lives and how it can be played. The names are the values of the
     * Podcast25494_track_types resource array.
     */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A remote file that can be streamed or downloaded. */
        REMOTE_FILE,
        /** A remote file that is only downloaded, never streamed. */
        DOWNLOAD_ONLY,
        /** A live stream; it has no end and can't be downloaded. */
        STREAM,
        /** A podcast RSS feed; expanding the playlist replaces it with the feed's episodes. */
        RSS_FEED;

        /**
         * Only STREAM is a stream. DOWNLOAD_ONLY and RSS_FEED are remote but not streams.
         */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * The constant names above must match the resource array, and parcels store them by name.
     */
    public final String uri;
    public final String title;
    public final String description;
    /** The date as the feed writes it; {@link DateParser} reads it. */
    public final String pubDate;
    public final String artist;
    public final String album;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final TrackType type;

    /**
     * The default Builder gives every string null, a duration of 0 and a null type.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String pubDate;
        public String artist;
        public String album;
        public int duration;
        public TrackType type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        pubDate = builder.pubDate;
        artist = builder.artist;
        album = builder.album;
        duration = builder.duration;
        type = builder.type;
    }

    /**
     * The read order must match writeToParcel field for field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        pubDate = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        // valueOf throws IllegalArgumentException for an unknown name, so renaming a constant
        // breaks items parcelled under the old name.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /** The item with no uri and no type, used where there is no current item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /** On the device: bundled or a local file. */
    public boolean isLocal() {
        return type == TrackType.ASSET || type == TrackType.LOCAL_FILE;
    }

    /** Reached over the network. */
    public boolean isRemote() {
        // A null type is neither local nor remote.
        return type == TrackType.REMOTE_FILE || type == TrackType.DOWNLOAD_ONLY
                || type == TrackType.STREAM || type == TrackType.RSS_FEED;
    }

    /** A remote file the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE || type == TrackType.DOWNLOAD_ONLY;
    }

    public boolean isDownloadOnly() {
        return type == TrackType.DOWNLOAD_ONLY;
    }

    /** The same track: both name the same uri. */
    public boolean isSame(AudioItem other) {
        // An item with a null uri is never the same as any item, itself included.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // All fields are compared. hashCode uses only uri, which stays consistent because equal
        // items share a uri.
        return duration == other.duration
                && type == other.type
                && EqualsHelper.areEqual(uri, other.uri)
                && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description)
                && EqualsHelper.areEqual(pubDate, other.pubDate)
                && EqualsHelper.areEqual(artist, other.artist)
                && EqualsHelper.areEqual(album, other.album);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(pubDate);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        // The name is written, not the ordinal, so reordering the constants does not change how
        // items are read.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
