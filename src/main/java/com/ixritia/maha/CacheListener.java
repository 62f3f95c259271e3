/*
 * A single-method callback for status changes, keyed by the item's URI.
 */
package com.ixritia.maha;

/**
 * Told by the cache map each time a status is set on one of its entries.
 */
interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
