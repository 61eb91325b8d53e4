package cloud.torviria.idrisabkar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream server's status line from its {@code /7.html} page. The page's body
 * is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Execute it with the stream's address.
 */
public class MetadataFetchTask extends LoadTask<String> {

    private final MetadataListener listener;
    // The page's text, or the stream address tried when the page could not be read.
    private String html;

    public MetadataFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only the first parameter is used.
        String streamAddress = params[0];
        // Set first, so every failure path hands the listener the address that was tried.
        html = streamAddress;
        try {
            URL stream = new URL(streamAddress);
            // Same protocol, host and port as the stream; a port of -1 from getPort keeps the
            // protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // The server sends the stream itself, not the page, to clients that do not name
                // a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status but 200 counts as no metadata.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                String page = readText(connection.getInputStream());
                TrackMetadata metadata = parseStatusLine(page);
                if (metadata != TrackMetadata.empty()) html = page;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException x) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // AsyncTask calls this on the main thread and skips it after a cancel, so a cancelled
        // fetch reaches no listener.
        listener.onMetadataFetched(trackMetadata, html);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            return new String(Playlist.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line in page's body, or {@link TrackMetadata#empty()} when it is not one. */
    static TrackMetadata parseStatusLine(String page) {
        // Drop the markup around the line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The song title comes last and may itself hold commas.
        String[] fields = line.split(",", 7);
        // Example: "12,1,30,100,9,128,Band - Song, live" gives seven fields, with "Band - Song,
        // live" as the title. Fewer than seven fields is not a status line.
        if (fields.length < 7) return TrackMetadata.empty();
        // A number field that is not an integer also means no status line.
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes status before the current listeners, unlike the page.
            return new TrackMetadata(status, currentListeners, peakListeners, maxListeners,
                    uniqueListeners, bitrate, fields[6].trim(), "", "", "");
        } catch (NumberFormatException x) {
            return TrackMetadata.empty();
        }
    }
}
