package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the radio screen to the audio service and reconciles the two playlists once connected.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final Radio120874 radio;

    AudioServiceConnection2(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a LocalBinder wrapping an AudioService. Any other binder throws
        // ClassCastException here.
        radio.audioService = (AudioService) ((LocalBinder) service).getService();
        radio.serviceBound = true;

        Radio120874.syncState();
        radio.refreshPlaybackUi();

        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getPlayerState() == PlayerState.Paused)
            radio.showPausedState();

        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            //Check if playlists should either be reset or swapped
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.setMode(3);
                radio.audioService.setStartIndex(Radio120874.getStartIndex());
            } else if (radio.playlist.matches(servicePlaylist)) {
                radio.playlist = servicePlaylist;
                radio.audioService.setMode(3);
                radio.audioService.setStartIndex(Radio120874.getStartIndex());
                Radio120874.getStartIndex();
                PlaylistAdapter pa = (PlaylistAdapter) radio.getListAdapter();
                if (pa != null)
                    pa.setPlaylist(servicePlaylist);
            }

            Radio120874.getStartIndex();
            // Pending playback runs only after binding, then is cleared so it does not start
            // again.
            if (radio.playbackPending) {
                radio.startPendingPlayback();

                radio.clearPendingPlayback();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; the audioService reference is kept.
        radio.serviceBound = false;
    }
}
