/*
 * The contract between the screens, AudioCacheService and the cache data, implemented by
 * AudioCacheMap. Entries are keyed by the raw URI string. In AudioCacheMap the listener hears
 * setStatus and the three-argument setProgress only; setProgress without a status, setFilePath and
 * setDownloaded change nothing the listener hears.
 */
package com.ixritia.maha;

/**
 * The audio cache as the screens and AudioCacheService see it: one entry per audio URI with its
 * cache status, saved playback position (ms), downloaded file path and downloaded flag. Every
 * lookup of a URI with no entry gives a neutral value (NONE, -1, "", false); every setter creates
 * the entry when it is missing.
 */
interface AudioCacheStore {

    /** The entry for the URI, or CacheItem.empty() when there is none. */
    CacheItem getItem(String uri);

    /** Directory the downloaded files are written to. */
    String getCacheDirectory();

    /** Receives every status set on an entry; null removes it. */
    void setListener(CacheListener listener);

    /** Saves the playback position (ms) without touching the status. */
    void setProgress(String uri, int progress);

    /** Saves the playback position (ms) and sets the status. */
    void setProgress(String uri, int progress, CacheStatus status);

    /**
     * Creates the entry when missing and passes the status to the listener.
     */
    void setStatus(String uri, CacheStatus status);

    /**
     * Changes no status, so the listener is not called.
     */
    void setFilePath(String uri, String filePath);

    /**
     * isCached reads this flag, so only entries marked downloaded count as cached.
     */
    void setDownloaded(String uri, boolean downloaded);

    /** True when the URI has an entry, downloaded or not. */
    boolean contains(String uri);

    /** True when the URI's file has been downloaded into the cache. */
    boolean isCached(String uri);

    /** Saved playback position in ms, -1 without an entry. */
    int getProgress(String uri);

    /** NONE without an entry. */
    CacheStatus getStatus(String uri);

    /** "" without an entry. */
    String getFilePath(String uri);

    /** File name for the URI: its last path segment. */
    String getDisplayName(String uri);

    /** Where a download of the URI goes: the display name inside the cache directory. */
    String generateFilePath(String uri);
}
