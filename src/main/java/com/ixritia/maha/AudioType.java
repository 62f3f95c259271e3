/*
 * Labels where each item's audio comes from; only LIVE_STREAM has its own check.
 */
package com.ixritia.maha;

/**
 * Where an item's audio comes from. The resource arrays name the types by these constants.
 */
enum AudioType {
    ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, FEED;

    /** A live stream has no length and can't be downloaded or sought. */
    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
