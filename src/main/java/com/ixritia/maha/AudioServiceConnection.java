/*
 * Keeps the podcast screen's service fields in step with the binding. On connect it stores the
 * bound service and sets the bound flag. If a playlist is loaded, it syncs that playlist with the
 * service and redraws the list. Without a playlist only the options menu is refreshed. On
 * disconnect only the flag is cleared.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Binds the podcast list screen to the audio service. Once connected, the screen's playlist is
 * handed to the service (or the service's current track carried into it) and the list redrawn.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Podcast14496 podcast;

    AudioServiceConnection(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a LocalBinder wrapping an AudioService.
        podcast.audioService = (AudioService) ((LocalBinder) service).getService();
        // Set whether or not a playlist is loaded; only a disconnect clears it.
        podcast.serviceBound = true;

        if (podcast.playlist != null) {
            podcast.syncWithService(podcast.playlist);
            // A pending auto-play needs the service, so the list is bound again to run it.
            if (podcast.pendingAutoPlay) {
                podcast.refreshListAdapter(podcast.getListView());
            }
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            // The screen may have no adapter yet, and then the redraw is skipped.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Runs on every connect, with or without a playlist.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        podcast.serviceBound = false;
    }
}
