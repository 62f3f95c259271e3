/*
 * Holds one cache entry's mutable status, saved position, file path and downloaded flag, with
 * defaults for a new entry.
 */
package com.ixritia.maha;

/**
 * One cache entry. A new entry is READY with no saved position, no file and not downloaded.
 */
final class CacheItem {
    CacheStatus status = CacheStatus.READY;
    /** Saved playback position in ms. */
    int progress = 0;
    String filePath = "";
    boolean downloaded = false;

    /**
     * The stand-in for a URI that has no entry: NONE, position -1, no file, not downloaded.
     */
    static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.status = CacheStatus.NONE;
        // -1 tells a missing entry apart from a new one, whose position is 0.
        item.progress = -1;
        return item;
    }
}
