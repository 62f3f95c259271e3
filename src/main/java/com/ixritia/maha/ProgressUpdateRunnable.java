/*
 * Each run checks that the service is set and prepared, holds the same playlist as the screen and
 * sits on the screen's trackIndex. It then reads the position once and applies it to the seek bar,
 * if present, and to the current-time text.
 */
package com.ixritia.maha;

/**
 * Moves the episode screen's seek bar and time to the player's position, when the player is on
 * the shown track. Each run updates once.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Podcast14496_Episode episode;

    ProgressUpdateRunnable(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // The field is read once into a local, so every check and the position read use the same
        // reference.
        AudioService audioService = episode.audioService;
        if (audioService != null && audioService.isPrepared() && episode.playlist != null
                && episode.playlist.isSameAs(audioService.getPlaylist())
                && audioService.getTrackIndex() == episode.trackIndex) {
            int position = audioService.getPosition();
            if (episode.getSeekBar() != null) {
                episode.seekBar.setProgress(position);
            }
            // The time text is set even when no seek bar exists; e.g. a position of 65000 is
            // passed to TimeFormatter.format as it is.
            episode.setCurrentTimeText(TimeFormatter.format(position));
        }
    }
}
