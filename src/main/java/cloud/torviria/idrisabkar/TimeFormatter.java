package cloud.torviria.idrisabkar;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. A negative time shows as "0:00".
     */
    static String formatMillis(int millis) {
        // 3725000 ms gives 3725 s, shown as "1:02:05"; 65000 ms gives "1:05". Minutes are not
        // padded below an hour.
        long totalSeconds = Math.max(0, millis) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The same text for a time given in seconds, such as an episode's duration from its feed.
     */
    static String formatSeconds(int seconds) {
        // Multiplied as a long so large durations don't overflow. The cap is 2147483647 ms, which
        // shows as "596:31:23".
        return formatMillis((int) Math.min(Integer.MAX_VALUE, Math.max(0, seconds) * 1000L));
    }

    /**
     * Fills a format with two arguments (done, total) with the sizes as short text, e.g. "1.2 MB".
     */
    static String formatBytesProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a format with one argument with the size as short text.
     */
    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count as a progress bar value; counts beyond the int range are capped.
     */
    static int toProgressUnits(long bytes) {
        // Negative counts become 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, bytes));
    }
}
