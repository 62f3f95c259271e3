/*
 * Delegates each run to the activity's progressRunnable field, read at run time, so replacing that
 * field changes what the next tick does.
 */
package com.ixritia.maha;

/**
 * The podcast list screen's ticker: each tick runs the screen's progress runnable.
 */
final class ProgressCallback implements Runnable {
    final Podcast14496 podcast;

    ProgressCallback(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.progressRunnable.run();
    }
}
