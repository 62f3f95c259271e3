/*
 * Runnable posted to the radio screen's main thread when an item's track info can't be read. It
 * removes dialog 3, then shows a long toast built from a string resource with the item's name.
 */
package com.ixritia.maha;

import android.widget.Toast;

/**
 * Reports, on the main thread, that an item's track info could not be read (its asset could not
 * be opened): the progress dialog (dialog 3) goes and a toast names the item.
 */
final class ItemErrorPoster implements Runnable {
    final Radio120874 radio;
    final AudioItem item;

    ItemErrorPoster(Radio120874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        String name = item.getTitle();
        // An item whose title is null or empty is named by its URI instead.
        if (name == null || name.length() == 0) {
            name = item.getUri();
        }
        Toast.makeText(radio, radio.getString(R.string.unable_to_read_track_info, name), Toast.LENGTH_LONG).show();
    }
}
