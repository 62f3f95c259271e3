/*
 * Static helpers only; all division truncates, so 1999 ms formats as 0:01.
 */
package com.ixritia.maha;

/**
 * Formats playback times: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds, e.g. 65000 gives "1:05" and 3725000 gives "1:02:05".
     */
    static String format(int millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * A duration in seconds, formatted like {@link #format(int)}.
     */
    static String formatDuration(int totalSeconds) {
        // For 59 seconds, hours and minutes are 0, giving 0:59; minutes are padded to two digits
        // only when hours are shown.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        return text.append(seconds).toString();
    }

    /**
     * The share of duration reached at position, both in the same unit, e.g. 30 of 120 gives "25%".
     */
    static String formatPercent(int position, int duration) {
        // Multiplying by 100L makes the product a long, so positions above about 21 million do not
        // overflow; a duration of 0 throws ArithmeticException.
        return (int) (position * 100L / duration) + "%";
    }
}
