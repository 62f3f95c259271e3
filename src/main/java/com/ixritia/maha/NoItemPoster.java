/*
 * Runnable for the radio screen's main thread. It removes dialog 3 and shows a long toast from the
 * error_could_not_get_selected_item string, with no item named.
 */
package com.ixritia.maha;

import android.widget.Toast;

/**
 * Reports, on the main thread, that the progress dialog (dialog 3) was shown with no item to read
 * the track info of: the dialog goes and a toast says the item could not be got.
 */
final class NoItemPoster implements Runnable {
    final Radio120874 radio;

    NoItemPoster(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
