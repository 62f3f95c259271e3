/*
 * Ties the episode screen's seek bar to the audio service: progress changes update the time text,
 * and the touch release decides whether to seek.
 */
package com.ixritia.maha;

import android.widget.SeekBar;

/**
 * The episode screen's seek bar. Dragging shows the time under the thumb; letting go seeks the
 * player when it is on the shown track. Otherwise the bar's position is where the next play
 * starts.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast14496_Episode episode;

    SeekBarChangeListener(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the text; progress set from code leaves it as it is.
        if (fromUser) {
            episode.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        AudioService audioService = episode.audioService;
        // Seeks only when the service plays this episode's playlist, on this track, and is
        // prepared; the progress is passed as milliseconds, as format treats it.
        if (audioService != null && episode.playlist != null
                && episode.playlist.isSameAs(audioService.getPlaylist())
                && audioService.getTrackIndex() == episode.trackIndex && audioService.isPrepared()) {
            audioService.seekTo(seekBar.getProgress());
        }
    }
}
