/*
 * Records the bound AudioService and the bound flag on the episode screen, then chooses what to
 * show. When the service's playlist and track index match the screen's, the live player state is
 * shown; otherwise the stored progress is shown through updateProgress. The go-to-current menu is
 * refreshed in both cases.
 */
package com.ixritia.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service. Once connected, the screen shows the service's
 * state when the service is on this screen's track, and the saved position otherwise.
 */
final class Podcast14496_Episode_AudioServiceConnection implements ServiceConnection {
    final Podcast14496_Episode episode;

    Podcast14496_Episode_AudioServiceConnection(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a LocalBinder wrapping an AudioService.
        AudioService audioService = (AudioService) ((LocalBinder) service).getService();
        episode.audioService = audioService;
        episode.serviceBound = true;

        // All four conditions must hold; e.g. a screen on track 2 with a service on track 5 of the
        // same list falls to updateProgress, and a trackIndex of -1 never matches.
        boolean onThisTrack = episode.playlist != null && episode.trackIndex != -1
                && episode.playlist.isSameAs(audioService.getPlaylist())
                && audioService.getTrackIndex() == episode.trackIndex;
        if (onThisTrack) {
            episode.setPlayerState(audioService.getPlayerState());
        } else {
            episode.updateProgress();
        }
        episode.updateGotoCurrentMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the audioService field keeps its last value.
        episode.serviceBound = false;
    }
}
