/*
 * Immutable holder for one reading of a station's listener statistics, built by ListenerStatsTask
 * from the fields of its stats page. All fields are final and set only by the constructor.
 */
package com.ixritia.maha;

/**
 * A station's listener statistics as its SHOUTcast-style 7.html page gives them: current
 * listeners, status, peak, max, unique listeners, bitrate and the title now playing.
 */
final class ListenerStats {
    /** The one empty instance: a failed fetch hands exactly this object, so callers compare with ==. */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Counts as the page reports them; a failed read leaves them all at 0 through EMPTY.
     */
    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * Empty, never null, both in EMPTY and when the page gives no seventh field.
     */
    private final String title;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * Returns the shared EMPTY instance rather than a new object, so a result can be checked with
     * ==. A real reading of all zeros with no title is a different object and does not match.
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** 1 while the station is on the air, 0 otherwise. */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    /** The stream's bitrate in kbit/s. */
    int getBitrate() {
        return bitrate;
    }

    /** The title now playing; never null, empty when the station gives none. */
    String getTitle() {
        return title;
    }
}
