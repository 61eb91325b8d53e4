package cloud.torviria.idrisabkar;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one podcast with the player's place in them. A playlist is made by a
 * {@link Builder}, read from its saved file by a {@link FileStore}, or made from the podcast's
 * feed by an {@link Expander}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC goes on to the next track when one ends; MANUAL stops unless repeating. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked for the next track, or a track ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Identifies the playlist across loads and expansions; play intents name it. */
    public final String id;
    public final String key;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    /** Asset folder of ASSET items, or null. */
    public String folder;
    /** The feed address the playlist was expanded from, or null. */
    public String source;
    /** Class name of the episode screen that shows this playlist. */
    public String episodeClassName;
    /** An episode screen whose class name contains this tag belongs to the playlist's owner. */
    public String ownerTag;
    /** When the playlist was built or expanded, in milliseconds; the saved file keeps it. */
    public long timestamp;
    public final List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public AdvanceMode advanceMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current track. Volatile, so a read on another thread sees the latest index.
     */
    private volatile int currentIndex = -1;

    /**
     * Made lazily by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    private Playlist(Builder builder) {
        // The id falls back to the key, then to a random UUID. Saved files keep the id, so a
        // loaded playlist keeps its identity; a build with neither id nor key gets a new one each
        // time.
        id = builder.id != null ? builder.id
                : (builder.key != null ? builder.key : UUID.randomUUID().toString());
        key = builder.key;
        title = builder.title;
        description = builder.description;
        category = builder.category;
        author = builder.author;
        language = builder.language;
        folder = builder.folder;
        source = builder.source;
        episodeClassName = builder.episodeClassName;
        ownerTag = builder.ownerTag;
        timestamp = builder.timestamp;
        // An unmodifiable copy, so later changes to the builder's list don't reach the playlist.
        // Null items stay null, and size() is then 0.
        items = builder.items != null ? Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items)) : null;
        // Missing modes default to SEQUENTIAL, MANUAL and OFF, so the saved file gets their names.
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        advanceMode = builder.advanceMode != null ? builder.advanceMode : AdvanceMode.MANUAL;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
    }

    /**
     * The playlist a {@link FileStore} has loaded. A file without an owner tag gets the app's
     * package name, which every screen of the app contains.
     */
    public Playlist(FileStore store, Context context) {
        // Call only after store's load() has completed; until then it holds no builder to copy.
        this(store.loaded);
        if (ownerTag == null) ownerTag = context.getPackageName();
    }

    /** Makes the shared random source that shuffling uses. */
    static synchronized void ensureInitialized() {
        // Synchronized so two threads can't each make a source.
        if (random == null) random = new Random();
    }

    /** True when the podcast's track arrays name a feed, so the playlist comes from it. */
    static boolean isExpandable(Context context) {
        // One RSS_FEED entry makes the whole playlist expandable.
        String[] types = context.getResources().getStringArray(R.array.Podcast25494_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.RSS_FEED.name().equals(type)) return true;
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfUri(String uri) {
        for (int i = 0, len = size(); i < len; i++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current index to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The player is on this index (whatever its state). */
    public boolean isPlayingIndex(int index) {
        // -1 never counts, so with no current track no index is playing.
        return index != -1 && index == currentIndex;
    }

    /** An item the player can play: a feed entry is not. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.type != null && item.type != AudioItem.TrackType.RSS_FEED;
    }

    /** Both are the same playlist: they have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none (the current index
     * then stays). A completed track repeats under ONE_TRACK and, in MANUAL advance mode, ends
     * playback unless the repeat mode is ALL_TRACKS. The end of the list wraps under ALL_TRACKS.
     */
    public int advance(AdvanceReason reason) {
        int len = size();
        if (len == 0) return -1;
        int next;
        // Under ONE_TRACK a finished track plays again; with no current track, play starts at the
        // first.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            next = currentIndex != -1 ? currentIndex : 0;
        } else if (reason == AdvanceReason.TRACK_COMPLETED && advanceMode == AdvanceMode.MANUAL
                && repeatMode != RepeatMode.ALL_TRACKS) {
            // Only repeat mode OFF gets here: a finished track ends playback, and the current
            // index is kept.
            next = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && len > 1) {
            // Draws until the pick differs from the current track, so no track plays twice in a
            // row; a single track takes the sequential branch. Shuffle never runs out, whatever
            // the repeat mode.
            ensureInitialized();
            do {
                next = random.nextInt(len);
            } while (next == currentIndex);
        } else {
            // From -1 this starts at 0. Example with 3 tracks: index 2 goes to 0 under ALL_TRACKS,
            // otherwise to -1.
            next = currentIndex + 1;
            if (next >= len) next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        if (next != -1) currentIndex = next;
        return next;
    }

    /**
     * Moves to the previous track and returns the new current index. The first track wraps to the
     * last under ALL_TRACKS and stays otherwise; an empty playlist returns -1.
     */
    public int previous() {
        int len = size();
        if (len == 0) return -1;
        // From -1, previous starts at the first track; on the first track without ALL_TRACKS it
        // stays at 0.
        if (currentIndex > 0) {
            currentIndex = currentIndex - 1;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = len - 1;
        }
        return currentIndex;
    }

    /** Collects the fields of a new playlist. */
    public static class Builder {
        /**
         * Only Expander sets COMPLETE; the other constructors leave a builder PENDING.
         */
        public enum BuildState { PENDING, COMPLETE, CANCELLED }

        public BuildState buildState = BuildState.PENDING;
        String id;
        public String key;
        public String title;
        public String description;
        public String category;
        public String author;
        public String language;
        public String folder;
        public String source;
        public String episodeClassName;
        public String ownerTag;
        public long timestamp;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode;
        public AdvanceMode advanceMode;
        public RepeatMode repeatMode;

        /** The context is the screen that owns the playlist; its class name is the owner tag. */
        public Builder(Context context) {
            // The full class name, so the owner's own screen class always contains the tag.
            ownerTag = context.getClass().getName();
        }

        /**
         * For FileStore, which fills every field from the file.
         */
        private Builder() {
        }

        /** A builder holding the fields of playlist, to build its successor. */
        private Builder(Playlist playlist) {
            id = playlist.id;
            key = playlist.key;
            title = playlist.title;
            description = playlist.description;
            category = playlist.category;
            author = playlist.author;
            language = playlist.language;
            folder = playlist.folder;
            source = playlist.source;
            episodeClassName = playlist.episodeClassName;
            ownerTag = playlist.ownerTag;
            timestamp = playlist.timestamp;
            // The list is shared, not copied; it can't be changed, and build() copies it anyway.
            items = playlist.items;
            shuffleMode = playlist.shuffleMode;
            advanceMode = playlist.advanceMode;
            repeatMode = playlist.repeatMode;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist to an app file as JSON, or loads one. The file keeps the playlist's
     * timestamp, from which the manager tells a fresh file from a stale one.
     */
    public static class FileStore {
        public enum State { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.NEW;
        /** The loaded playlist's timestamp. */
        public long timestamp;

        private final Playlist playlist;
        private Builder loaded;

        /** A store that loads. */
        public FileStore() {
            playlist = null;
        }

        /** A store that saves playlist. */
        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads filename from the app's files. A missing file throws FileNotFoundException; an
         * unreadable or malformed one throws IOException. Both leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before the load keeps CANCELLED and reads nothing.
            if (isCancelled()) return;
            state = State.LOADING;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    text = new String(readAll(in), "UTF-8");
                } finally {
                    in.close();
                }
                // A cancel during reading stops here, before parsing, and loaded stays null.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text);
                Builder builder = new Builder();
                builder.id = optString(json, "id");
                builder.key = optString(json, "key");
                builder.title = optString(json, "title");
                builder.description = optString(json, "description");
                builder.category = optString(json, "category");
                builder.author = optString(json, "author");
                builder.language = optString(json, "language");
                builder.folder = optString(json, "folder");
                builder.source = optString(json, "source");
                builder.episodeClassName = optString(json, "episodeClassName");
                builder.ownerTag = optString(json, "ownerTag");
                // timestamp and items are required; without them, the file counts as malformed.
                builder.timestamp = json.getLong("timestamp");
                String mode = optString(json, "shuffleMode");
                // An unknown mode name throws IllegalArgumentException, which is reported below as
                // a malformed file.
                if (mode != null) builder.shuffleMode = ShuffleMode.valueOf(mode);
                mode = optString(json, "advanceMode");
                if (mode != null) builder.advanceMode = AdvanceMode.valueOf(mode);
                mode = optString(json, "repeatMode");
                if (mode != null) builder.repeatMode = RepeatMode.valueOf(mode);
                JSONArray array = json.getJSONArray("items");
                builder.items = new ArrayList<AudioItem>(array.length());
                for (int i = 0, len = array.length(); i < len; i++) {
                    if (isCancelled()) return;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = optString(o, "uri");
                    item.title = optString(o, "title");
                    item.description = optString(o, "description");
                    item.pubDate = optString(o, "pubDate");
                    item.artist = optString(o, "artist");
                    item.album = optString(o, "album");
                    // A missing or non-numeric duration reads as 0.
                    item.duration = o.optInt("duration", 0);
                    String type = optString(o, "type");
                    item.type = type != null ? AudioItem.TrackType.valueOf(type) : null;
                    builder.items.add(item.build());
                }
                // Set only once every item has been read, so a cancelled load leaves no half-built
                // playlist.
                loaded = builder;
                timestamp = builder.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException and passes through here unchanged.
                state = State.FAILED;
                throw e;
            }
            // A cancel that arrives after the items were read keeps CANCELLED, even though loaded
            // is set.
            if (!isCancelled()) state = State.LOADED;
        }

        /** Writes the playlist to filename in the app's files, replacing it. */
        public void save(Context context, String filename) throws IOException {
            // Saving has no cancel check.
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                // org.json's put drops the key when the value is null, so null fields are left out
                // of the file and load reads them back as null.
                json.put("timestamp", playlist.timestamp);
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("episodeClassName", playlist.episodeClassName);
                json.put("ownerTag", playlist.ownerTag);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("advanceMode", playlist.advanceMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (int i = 0, len = playlist.size(); i < len; i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("pubDate", item.pubDate);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("duration", item.duration);
                    // A null type is left out in the same way and loads back as null.
                    o.put("type", item.type != null ? item.type.name() : null);
                    array.put(o);
                }
                json.put("items", array);
                // Indented by two spaces per level; load accepts any JSON layout.
                byte[] bytes = json.toString(2).getBytes("UTF-8");
                // MODE_PRIVATE truncates an existing file, so the old contents are replaced.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // The timestamp is taken only after the bytes are written.
            timestamp = playlist.timestamp;
            state = State.SAVED;
        }

        private static String optString(JSONObject json, String name) {
            // org.json's optString turns a JSON null into the text "null", so nulls are caught
            // first; a missing key gives null.
            return json.isNull(name) ? null : json.optString(name, null);
        }
    }

    /**
     * Makes a playlist's successor from the podcast's track arrays: every feed entry is fetched
     * over HTTP and replaced by the episodes of its RSS feed; other entries stay as they are. The
     * feed channel's description, category, author and language fill this expander's fields.
     */
    public static class Expander {
        public enum State { NEW, EXPANDING, EXPANDED, CANCELLED, FAILED }

        public volatile State state = State.NEW;
        public String description;
        public String category;
        public String author;
        public String language;

        private final Builder builder;
        /**
         * Volatile, so cancel() on another thread sees the connection that fetchFeed has open.
         */
        private volatile HttpURLConnection connection;

        private static final int TIMEOUT_MILLIS = 15000;
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** Expands playlist: the new one keeps its id, key, title, modes and owner. */
        public Expander(Playlist playlist) {
            // The successor shares the id, so isSamePlaylist matches it with the playlist it
            // replaces.
            builder = new Builder(playlist);
        }

        /** Stops the expansion; a fetch in progress is cut off. */
        public void cancel() {
            // Synchronized with setState, so a state change in progress can't overwrite the
            // cancel.
            synchronized (this) {
                state = State.CANCELLED;
            }
            // Read once, since fetchFeed clears the field when it finishes. A fetch cut off this
            // way ends in an exception; as the state is already CANCELLED, addTracks keeps it and
            // prints nothing.
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Moves to newState unless cancelled. */
        private synchronized boolean setState(State newState) {
            if (state == State.CANCELLED) return false;
            state = newState;
            return true;
        }

        /**
         * Builds the track list from the four arrays, which must have the same length. Ends
         * EXPANDED, or FAILED when a feed can't be fetched or parsed, or CANCELLED.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Refused after a cancel, so a cancelled expander does nothing.
            if (!setState(State.EXPANDING)) return this;
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                setState(State.FAILED);
                return this;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            String source = null;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) return this;
                    // An unknown type name throws IllegalArgumentException, which ends the
                    // expansion FAILED.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.RSS_FEED) {
                        // The feed's episodes go in at this point, so the list keeps the arrays'
                        // order. source becomes the first feed's address.
                        fetchFeed(files[i], items);
                        if (source == null) source = files[i];
                    } else {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        items.add(item.build());
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                if (!isCancelled()) e.printStackTrace();
                setState(State.FAILED);
                return this;
            }
            builder.items = items;
            builder.source = source;
            // With several feeds, each feed that has a channel field overwrites the value from the
            // one before.
            builder.description = description;
            builder.category = category;
            builder.author = author;
            builder.language = language;
            builder.timestamp = System.currentTimeMillis();
            builder.buildState = Builder.BuildState.COMPLETE;
            // Refused if a cancel came in meanwhile; build() then returns null.
            setState(State.EXPANDED);
            return this;
        }

        /** The expanded playlist, or null unless the expansion completed. */
        public Playlist build() {
            return state == State.EXPANDED ? builder.build() : null;
        }

        private void fetchFeed(String address, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            // Published before the cancel check: a cancel either sees the connection and
            // disconnects it, or is seen at the check.
            connection = c;
            try {
                if (isCancelled()) return;
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + address);
                }
                InputStream in = c.getInputStream();
                try {
                    parseFeed(in, items);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel doesn't touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Reads an RSS document: the channel's fields and each item that has an enclosure. */
        private void parseFeed(InputStream in, List<AudioItem> items) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding, the parser takes it from the XML declaration.
            parser.setInput(in, null);
            boolean inChannel = false;
            boolean sawChannel = false;
            boolean channelCategory = false;
            AudioItem.Builder item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (isCancelled()) return;
                if (event == XmlPullParser.START_TAG) {
                    // RSS elements have no namespace; the iTunes ones are read through isItunes.
                    String ns = parser.getNamespace();
                    // With namespace processing, a namespaced element gets the name "" here;
                    // without it, the name keeps its prefix, such as itunes:title. Either way it
                    // can't pass for an RSS element.
                    String name = ns == null || ns.length() == 0 ? parser.getName() : "";
                    if ("channel".equals(name)) {
                        inChannel = true;
                        sawChannel = true;
                    } else if ("item".equals(name) && inChannel) {
                        // An item outside a channel is ignored.
                        item = new AudioItem.Builder();
                        item.type = AudioItem.TrackType.REMOTE_FILE;
                    } else if (item != null) {
                        if ("title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.pubDate = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            // With several enclosures, the last url wins.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (isItunes(parser, "duration")) {
                            item.duration = parseDuration(parser.nextText());
                        }
                    } else if (inChannel && parser.getDepth() == 3) {
                        // Direct children of <channel> (rss > channel > field).
                        if ("description".equals(name)) {
                            // Depth counts rss as 1, so fields of nested elements such as channel
                            // > image are skipped. The channel's title is not read, so the
                            // playlist keeps its own.
                            description = parser.nextText().trim();
                        } else if ("language".equals(name)) {
                            language = parser.nextText().trim();
                        } else if (isItunes(parser, "author")) {
                            author = parser.nextText().trim();
                        } else if (isItunes(parser, "category") && !channelCategory) {
                            // The first category with a value wins; an itunes:category without a
                            // text attribute doesn't count.
                            category = parser.getAttributeValue(null, "text");
                            channelCategory = category != null;
                        } else if ("category".equals(name) && !channelCategory) {
                            category = parser.nextText().trim();
                            channelCategory = true;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name) && item != null) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null && item.uri.length() > 0) items.add(item.build());
                        item = null;
                    } else if ("channel".equals(name)) {
                        inChannel = false;
                    }
                }
                event = parser.next();
            }
            // A document without a channel fails the whole expansion, even though it parsed.
            if (!sawChannel) throw new IOException("Not an RSS feed: no channel");
        }

        /** The element is itunes:local, whether or not the parser processes namespaces. */
        private static boolean isItunes(XmlPullParser parser, String local) {
            return (ITUNES_NAMESPACE.equals(parser.getNamespace()) && local.equals(parser.getName()))
                    || ("itunes:" + local).equals(parser.getName());
        }

        /** itunes:duration as h:mm:ss, mm:ss or seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            // "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, "75" gives 75, and empty text gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Everything in until its end. */
    static byte[] readAll(InputStream in) throws IOException {
        // The whole stream is held in memory; the caller closes it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
