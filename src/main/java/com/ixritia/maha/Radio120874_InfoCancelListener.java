/*
 * Resets the same state as the OK listener. removeDialog discards the dialog rather than hiding
 * it, so the next showDialog(2) builds a fresh one.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (dialog 2) when it is cancelled with the back key, so the screen no
 * longer counts it as showing and the next one starts at the top.
 */
final class Radio120874_InfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio120874 radio;

    Radio120874_InfoCancelListener(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
        radio.trackInfoScrollY = 0;
        radio.removeDialog(2);
    }
}
