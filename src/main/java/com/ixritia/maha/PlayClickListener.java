/*
 * Click listener that reads the episode screen's playMode at click time, not at creation, and
 * passes it to playTrack.
 */
package com.ixritia.maha;

import android.view.View;

/**
 * The episode screen's play button: plays the shown track by the chosen play mode.
 */
final class PlayClickListener implements View.OnClickListener {
    final Podcast14496_Episode episode;

    PlayClickListener(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View v) {
        episode.playTrack(episode.playMode);
    }
}
