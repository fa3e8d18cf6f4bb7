/*
 * Normalises ISO 8601 zone suffixes into RFC 822 offsets, then tries each pattern in turn with
 * strict parsing. The first pattern that consumes the whole text gives the result.
 */
package net.calsazo.AlHussaryMujawed;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the date texts of feeds (RFC 822 pubDate, ISO 8601, a plain year). */
public final class DateParser {
    /**
     * Patterns are tried in this order; because the whole text must match, a bare year only
     * reaches "yyyy".
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /** Returns the date, or null for null or text that matches no pattern. Any thread. */
    public static Date parse(String s) {
        if (s == null) {
            return null;
        }
        // ISO 8601 offsets ("Z", "+01:00") as RFC 822 ones ("+0000", "+0100"), which the Z patterns read on every API
        String text = s.trim().replaceFirst("(T[\\d:]+)Z$", "$1+0000").replaceFirst("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // A new formatter for each attempt, since SimpleDateFormat instances are not safe to
            // share between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A partial match is rejected, so trailing text makes the pattern fail.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
