/*
 * Names every state an item's cache entry or playback can be in. Each state is tied to a string
 * resource that getLabel resolves through the given context, so labels follow the device's
 * language.
 */
package com.ixritia.maha;

import android.content.Context;

enum CacheStatus {
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    STREAMING(R.string.cache_status_streaming),
    PLAYING(R.string.cache_status_playing),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    String getLabel(Context context) {
        return context.getString(labelId);
    }
}
