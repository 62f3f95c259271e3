/*
 * Receives the bound AudioService for the radio screen and brings screen and service onto one
 * playlist. On connect it stores the service, sets serviceBound and refreshes the playback UI,
 * then shows the paused look when the service is paused on this screen's playlist. A service with
 * no playlist then takes the screen's, while an identical one replaces the screen's own, so both
 * and the list adapter share one instance. Last, a list bind that was deferred until the service
 * existed runs once.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the radio screen to the audio service and reconciles the two playlists once connected.
 */
final class Radio120874_AudioServiceConnection implements ServiceConnection {
    final Radio120874 radio;

    Radio120874_AudioServiceConnection(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a LocalBinder wrapping an AudioService. Any other binder throws
        // ClassCastException here.
        radio.audioService = (AudioService) ((LocalBinder) service).getService();
        radio.serviceBound = true;

        radio.refreshPlaybackUi();

        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getPlayerState() == PlayerState.Paused)
            radio.showPausedState();

        if (radio.playlist != null && radio.audioService != null) {
            // A non-empty service playlist that is not identical falls through both branches, so
            // the service keeps it and the screen keeps its own.
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            //Check if playlists should either be reset or swapped
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.setPlayerType(3);
            } else if (radio.playlist.isIdenticalTo(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.setPlayerType(3);
                PlaylistAdapter pa = (PlaylistAdapter) radio.getListAdapter();
                if (pa != null)
                    pa.setPlaylist(servicePlaylist);
            }

            // Pending playback runs only after binding, then is cleared so it does not start
            // again.
            if (radio.pendingListBind) {
                radio.bindPlaylistToList(radio.getListView());

                radio.pendingListBind = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the audioService reference is kept.
        radio.serviceBound = false;
    }
}
