/*
 * Click listener that holds the episode screen and calls its pausePlayback on every click, with no
 * check of its own.
 */
package com.ixritia.maha;

import android.view.View;

/**
 * The episode screen's pause button: pauses the shown track when it is the one playing.
 */
final class PauseClickListener implements View.OnClickListener {
    final Podcast14496_Episode episode;

    PauseClickListener(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
