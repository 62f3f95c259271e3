/*
 * Each status change is handed straight to broadcastStatusChange with the same URI and status, on
 * the thread that reported it.
 */
package com.ixritia.maha;

/**
 * Attached by AudioCacheService to the map it creates; rebroadcasts each status set as
 * STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}
