/*
 * Reads the service position once per run and applies it to whichever of the seek bar and
 * current-time view are not null; both the playlist check and the prepared check must pass first.
 */
package com.ixritia.maha;

/**
 * Moves the podcast list screen's seek bar and time, where the layout has them, to the player's
 * position while the service plays this screen's playlist. Each run updates once.
 */
final class ProgressRunnable implements Runnable {
    final Podcast14496 podcast;

    ProgressRunnable(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // isPrepared guards getPosition, so a player that is not yet prepared leaves both views as
        // they are.
        if (podcast.isPlaylistPlaying() && podcast.audioService.isPrepared()) {
            int position = podcast.audioService.getPosition();
            if (podcast.seekBar != null) {
                podcast.seekBar.setProgress(position);
            }
            if (podcast.timeCurrentView != null) {
                podcast.timeCurrentView.setText(TimeFormatter.format(position));
            }
        }
    }
}
