/*
 * Connection that the podcast screen Podcast14496 binds AudioCacheService with. It writes the
 * service and the bound flag straight into the activity's fields, so the activity should use
 * audioCacheService only while cacheServiceBound is true. On connect it switches the service to
 * this screen's cache file and wires the list adapter to it; on disconnect it undoes both.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list to the cache service, points the service at this screen's cache file and
 * gives the list adapter the cache as its status source.
 */
final class AudioCacheConnection implements ServiceConnection {
    final Podcast14496 activity;

    AudioCacheConnection(Podcast14496 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
        activity.cacheServiceBound = true;
        // The rows are refreshed again by the LOADED broadcast once the file has been read.
        activity.audioCacheService.switchCache("Podcast14496_cache.dat");
        // When the list has no adapter yet, nothing is wired here.
        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.setStateSource(activity.audioCacheService);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
        activity.audioCacheService = null;
        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        if (adapter != null) {
            // Null stops the adapter from reading a service that is gone.
            adapter.setStateSource(null);
        }
    }
}
