/*
 * Runnable for the podcast screen's main thread. It removes dialog 3 and shows a long toast from
 * the error_could_not_get_selected_item string, without naming any item.
 */
package com.ixritia.maha;

import android.widget.Toast;

/**
 * Reports, on the main thread, that the progress dialog (dialog 3) was shown with no item to read
 * the track info of: the dialog goes and a toast says the item could not be got.
 */
final class NoTrackRunnable implements Runnable {
    final Podcast14496 podcast;

    NoTrackRunnable(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
