/*
 * Passes status changes from a loaded cache map on to the cache service. Each change goes to
 * broadcastStatusChange of the service reached through the receiver, with the URI and status
 * unchanged.
 */
package com.ixritia.maha;

/**
 * Attached to a map that AudioCacheLoader has read; rebroadcasts each status set as STATUS_CHANGE
 * through the receiver's service.
 */
final class LoadedCacheListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStatusChanged(String uri, CacheStatus status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
