/*
 * Static formatting of durations as clock text, of byte amounts as short sizes filled into
 * caller-supplied patterns, and of bytes scaled for progress bars.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour; 0:00 for none. */
    public static String formatMillis(int ms) {
        // Milliseconds are truncated to whole seconds, e.g. 1999 gives 1 and so 0:01.
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int s) {
        if (s <= 0)
            return "0:00";
        // For example, 3725 s gives h 1, m 2, sec 5, so 1:02:05, while 125 s gives 2:05.
        int h = s / 3600;
        int m = (s / 60) % 60;
        int sec = s % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    public static String formatByteProgress(Context context, long done, long total, String pattern) {
        // The pattern takes two string arguments in the order done, total, e.g. %1$s of %2$s.
        return String.format(pattern, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes scaled to kilobytes, for progress bars (value and max alike). */
    public static int scaleBytes(long bytes) {
        // Integer division drops the remainder, so 1023 bytes scale to 0.
        return (int) (bytes / 1024);
    }
}
