/*
 * Reconciles the podcast screen's playlist with its cache store in two passes. The background pass
 * only reads the store through contains and fills two lists owned by this task. All writes to the
 * store happen in onListsReady, on the main thread. As with any AsyncTask, an instance runs only
 * once.
 */
package com.ixritia.maha;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Run when the podcast screen's cache file has loaded. Off the main thread it splits the playlist
 * into the items that have a cache entry and those that have none; on the main thread it hands
 * both lists to onListsReady, which brings their cache statuses in line.
 */
final class CacheLoadTask extends AsyncTask<Void, Void, Void> implements ListsCallback {
    final Podcast14496 activity;
    private final List<AudioItem> inCache = new ArrayList<AudioItem>();
    private final List<AudioItem> notInCache = new ArrayList<AudioItem>();

    CacheLoadTask(Podcast14496 activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Playlist playlist = activity.playlist;
        AudioCacheStore cache = activity.audioCacheService;
        // Without a playlist or a store both lists stay empty. If the store is gone, onListsReady
        // then changes nothing.
        if (playlist != null && cache != null) {
            // isCancelled is checked on each turn so a cancelled scan stops early. A cancelled
            // AsyncTask doesn't get onPostExecute, so its partial lists are never acted on.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                AudioItem item = playlist.getItem(i);
                // Null items are skipped and land in neither list.
                if (item != null) {
                    if (cache.contains(item.getUri())) {
                        inCache.add(item);
                    } else {
                        notInCache.add(item);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onListsReady(inCache, notInCache);
    }

    /**
     * An entry marked downloaded whose file is gone is no longer downloaded, and turns READY if it
     * still says DOWNLOADED. An item with no entry gets one with READY, so its row shows no status
     * rather than NONE's label.
     */
    @Override
    public void onListsReady(List inCache, List notInCache) {
        AudioCacheStore cache = activity.audioCacheService;
        // The store is read afresh from the activity rather than kept from the background pass.
        if (cache == null) {
            return;
        }
        for (Object o : inCache) {
            String uri = ((AudioItem) o).getUri();
            // For example, an entry marked downloaded whose file no longer exists gets
            // downloaded=false. A DOWNLOADED status becomes READY, while other statuses such as
            // PLAYING stay as they are.
            if (cache.isCached(uri) && !new File(cache.getFilePath(uri)).exists()) {
                cache.setDownloaded(uri, false);
                if (cache.getStatus(uri) == CacheStatus.DOWNLOADED) {
                    cache.setStatus(uri, CacheStatus.READY);
                }
            }
        }
        for (Object o : notInCache) {
            String uri = ((AudioItem) o).getUri();
            // Checked again here, so an entry added since the background pass keeps its status.
            // Only URIs still without an entry get READY.
            if (!cache.contains(uri)) {
                cache.setStatus(uri, CacheStatus.READY);
            }
        }
    }
}
