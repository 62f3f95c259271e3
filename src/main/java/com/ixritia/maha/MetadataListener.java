package com.ixritia.maha;

/**
 * Receives a station's listener stats on the main thread once ListenerStatsTask has fetched them.
 */
interface MetadataListener {
    /**
     * @param stats The stats read, or ListenerStats.empty() when they could not be read.
     */
    void onResult(ListenerStats stats);
}
