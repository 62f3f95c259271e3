/*
 * On connection, stores the AudioCacheService and the bound flag on the episode screen and
 * switches the service to this podcast's cache file. If the screen has a valid track, it then
 * loads that track's status and progress from the cache and refreshes the download menus.
 * Disconnection clears both fields.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the cache service, points the service at the podcast's cache file
 * and shows the shown track's cache status, saved position and download menus.
 */
final class Podcast14496_Episode_CacheServiceConnection implements ServiceConnection {
    final Podcast14496_Episode episode;

    Podcast14496_Episode_CacheServiceConnection(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
        episode.cacheBound = true;
        // switchCache runs before any lookup, so the status and progress below come from this
        // podcast's cache file.
        episode.audioCache.switchCache("Podcast14496_cache.dat");
        if (episode.playlist != null && episode.playlist.isValidIndex(episode.trackIndex)) {
            String uri = episode.getCurrentUri();
            episode.updateStatusFromCache(uri);
            episode.updateProgressFromCache(uri);
            episode.updateDownloadMenus();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        episode.cacheBound = false;
        // With audioCache null, the null checks elsewhere, such as the position write in the
        // episode's audio receiver, skip the cache.
        episode.audioCache = null;
    }
}
