package cloud.torviria.idrisabkar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds write: RFC 822 (RSS pubDate) with or without the day name
 * and seconds.
 */
public final class DateParser {

    /**
     * Fuller forms come first. parse stops at the end of the pattern, so a shorter form tried
     * first would drop the time or zone of a longer date.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy",
    };

    private DateParser() {
    }

    /** The date text as a Date, or null when it is null or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) return null;
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // Locale.US lets English day and month names parse on any device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling
            // them over.
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
