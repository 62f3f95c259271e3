/*
 * Tries each pattern in turn with a fresh, strict, US-locale formatter set to UTC, and returns the
 * first date whose parse uses up the whole trimmed string. A pattern with a zone field uses the
 * offset it parsed instead of UTC.
 */
package com.ixritia.maha;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates feeds carry: RFC 822 (RSS pubDate, e.g. "Tue, 10 Jun 2003 04:00:00 GMT") and
 * ISO 8601 (e.g. "2003-06-10T04:00:00Z", "2003-06-10T04:00:00+02:00", "2003-06-10").
 */
final class DateParser {

    /**
     * Tried in order; the whole string must match one of them. Patterns without a zone read UTC.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * @return the date, or null when the string is null or matches none of the formats.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Surrounding whitespace is dropped so it doesn't count against the full-length check.
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter is made per pattern and call, since SimpleDateFormat isn't
            // thread-safe. Locale.US lets English day and month names match whatever the device
            // locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // A parse may stop early without failing. "2003-06-10 extra" matches "yyyy-MM-dd" but
            // leaves the index at 10 of 16, so it is rejected.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
