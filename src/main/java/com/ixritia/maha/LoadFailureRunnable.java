/*
 * Runnable for the podcast screen's main thread, used when an item's track info can't be read. It
 * removes dialog 3 and shows a long toast built from a string resource with the item's name.
 */
package com.ixritia.maha;

import android.widget.Toast;

/**
 * Reports, on the main thread, that an item's track info could not be read (its asset could not
 * be opened): the progress dialog (dialog 3) goes and a toast names the item.
 */
final class LoadFailureRunnable implements Runnable {
    final Podcast14496 podcast;
    final AudioItem item;

    LoadFailureRunnable(Podcast14496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        String name = item.getTitle();
        // A null or empty title falls back to the item's URI in the toast text.
        if (name == null || name.length() == 0) {
            name = item.getUri();
        }
        Toast.makeText(podcast, podcast.getString(R.string.unable_to_read_track_info, name), Toast.LENGTH_LONG).show();
    }
}
