/*
 * Delegates each tick to the episode screen's progressUpdater field, which is read on every run,
 * so whatever runnable that field holds at tick time is the one run.
 */
package com.ixritia.maha;

/**
 * The episode screen's ticker: each tick runs the screen's progress updater, so the seek bar and
 * time follow playback.
 */
final class ProgressTickListener implements Runnable {
    final Podcast14496_Episode episode;

    ProgressTickListener(Podcast14496_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        episode.progressUpdater.run();
    }
}
