/*
 * Runs queued download requests one by one on the IntentService worker thread, streaming each
 * response into a part file and reporting each stage to in-process listeners through
 * LocalBroadcastManager. onStartCommand runs on the main thread and records a CANCEL in
 * cancelRequests as soon as it arrives, while download polls isCancelled between reads on the
 * worker thread; that concurrent map is the only mutable state the two threads share. A cancel is
 * matched by FROM_URI and compared by TIMESTAMP. Every broadcast comes from build, which copies
 * the identifying extras of the request that caused it.
 */
package cloud.torviria.idrisabkar;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other. The JVM's proxy settings
 * apply, as HttpURLConnection honours them. The data goes to TO_PATH + ".part" first, which
 * becomes TO_PATH once complete and is deleted on cancel or error. An existing TO_PATH is kept
 * (and reported DOWNLOADED) unless OVERWRITE is set. Every broadcast carries FROM_URI and TO_PATH
 * and echoes the request's AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "cloud.torviria.idrisabkar.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "cloud.torviria.idrisabkar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "cloud.torviria.idrisabkar.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "cloud.torviria.idrisabkar.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.idrisabkar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "cloud.torviria.idrisabkar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.idrisabkar.extra.AUTOPLAY_INTENT";

    private static final int BUFFER_SIZE = 8192;
    // Without a known length, progress is reported every this many bytes.
    private static final long UNKNOWN_LENGTH_STEP = 65536;

    // Cancel requests by uri, with their TIMESTAMP. A download requested at or before that time stops.
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, before the queue, so the download that is running sees it at
     * once. It still goes through the queue, where it is cleared once every download requested
     * before it has been handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null)
            {
                // A CANCEL without TIMESTAMP is stamped with the current time, so it stops every
                // request for that uri stamped earlier, or not stamped at all (read as 0). A later
                // cancel for the same uri replaces this entry.
                cancelRequests.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still queued, so onHandleIntent can clear the entry after the downloads
        // queued ahead of it have run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null)
            {
                // The two-argument remove deletes the entry only while it still holds this
                // cancel's timestamp. Example: cancels stamped 100 and then 200 arrive; handling
                // the first finds 200 stored, so the newer cancel stays in force.
                cancelRequests.remove(from, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
            return;
        }
        download(intent);
    }

    /**
     * Checks run in order: missing extras, a cancel that came while queued, a target kept as it
     * is, then the HTTP transfer. Handled failures end in an ERROR or CANCELLED broadcast.
     */
    private void download(Intent request)
    {
        String from = request.getStringExtra(EXTRA_FROM_URI);
        String to = request.getStringExtra(EXTRA_TO_PATH);
        if (from == null || from.length() == 0 || to == null || to.length() == 0)
        {
            sendError(request, "Nothing to download");
            return;
        }
        // Checked before any file or network work, so a request cancelled while queued never
        // connects.
        if (isCancelled(request))
        {
            send("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        File outFile = new File(to);
        if (outFile.exists() && !request.getBooleanExtra("cloud.torviria.idrisabkar.extra.OVERWRITE", false))
        {
            send("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        send("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADING", request);

        // The part file sits beside the target, so the final rename stays in one directory.
        File partFile = new File(to + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Connect timeout 15 s, read timeout 30 s between reads; a timeout throws
            // SocketTimeoutException, an IOException handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("cloud.torviria.idrisabkar.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // This sends the request. A redirect that is not followed arrives as a 3xx code and is
            // reported as an error.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
            {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // A null content type or a null refused list lets the body through.
            if (isUnacceptable(type, request.getStringArrayListExtra("cloud.torviria.idrisabkar.extra.UNACCEPTABLE_MIME_TYPES")))
            {
                sendError(request, "Refused content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown or too large for an int;
            // clamping it to 0 marks the length as unknown.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // Bytes covered by the last progress broadcast. Starting at -1 forces a final report
            // even for an empty body: done 0 differs from -1.
            long reported = -1;
            // -1 matches no step value, so the first chunk always sends a progress broadcast.
            long lastStep = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                // A chunk read after a cancel is dropped unwritten and the loop ends.
                while ((n = in.read(buffer)) != -1 && !isCancelled(request))
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // one broadcast per percent, or per step when the length is unknown
                    long step = total > 0 ? done * 100 / total : done / UNKNOWN_LENGTH_STEP;
                    if (step != lastStep)
                    {
                        sendProgress(request, done, total);
                        lastStep = step;
                        reported = done;
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // The loop can end on a cancel as well as at end of stream; this tells the two apart.
            if (isCancelled(request))
            {
                partFile.delete();
                send("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // Only a known length can prove a body short; with an unknown length, whatever arrived
            // is kept.
            if (total > 0 && done < total)
            {
                partFile.delete();
                sendError(request, "Incomplete download: " + done + " of " + total + " bytes");
                return;
            }
            // Sends the final count when the last chunk did not move to a new step.
            if (reported != done)
            {
                sendProgress(request, done, total);
            }
            // renameTo signals failure by returning false, not by throwing.
            if (!partFile.renameTo(outFile))
            {
                partFile.delete();
                sendError(request, "Unable to write " + to);
                return;
            }
            send("cloud.torviria.idrisabkar.FileDownloader.broadcast.DOWNLOADED", request);
        }
        catch (IOException e)
        {
            // A read broken by a cancel is reported as CANCELLED, not as an error.
            partFile.delete();
            if (isCancelled(request))
            {
                send("cloud.torviria.idrisabkar.FileDownloader.broadcast.CANCELLED", request);
            }
            else
            {
                sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request)
    {
        // download has already checked that FROM_URI is present before this lookup runs. The
        // comparison uses >=, so a cancel stamped exactly like the request stops it. Example:
        // request 500, cancel 500 means cancelled; cancel 499 means it keeps going.
        Long cancelTime = cancelRequests.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * The media type of the answer (without parameters such as the charset) is one of the refused ones.
     */
    private static boolean isUnacceptable(String contentType, List<String> refused)
    {
        if (contentType == null || refused == null) return false;
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". Locale.US keeps the lowercasing
        // independent of the device language.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String r : refused)
        {
            if (r != null && type.equals(r.trim().toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    private void sendProgress(Intent request, long done, long total)
    {
        // A TOTAL_BYTES of 0 means the length is unknown.
        Intent bi = build("cloud.torviria.idrisabkar.FileDownloader.broadcast.PROGRESS", request);
        bi.putExtra("cloud.torviria.idrisabkar.extra.PROGRESS_BYTES", done);
        bi.putExtra("cloud.torviria.idrisabkar.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    private void sendError(Intent request, String message)
    {
        Intent bi = build("cloud.torviria.idrisabkar.FileDownloader.broadcast.ERROR", request);
        bi.putExtra("cloud.torviria.idrisabkar.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    private void send(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(build(action, request));
    }

    private static Intent build(String action, Intent request)
    {
        Intent bi = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only an
        // intent whose categories it all contains.
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        bi.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        bi.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // Missing in the request reads as false, so every broadcast carries an AUTOPLAY value.
        bi.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            bi.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return bi;
    }
}
