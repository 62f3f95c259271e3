/*
 * Shares its reset with the back-key cancel listener; the which argument is ignored, so the dialog
 * closes the same way whatever button index arrives.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (dialog 2) when its OK button is pressed, so the screen no longer
 * counts it as showing and the next one starts at the top.
 */
final class Radio120874_InfoOkListener implements DialogInterface.OnClickListener {
    final Radio120874 radio;

    Radio120874_InfoOkListener(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
        radio.trackInfoScrollY = 0;
        radio.removeDialog(2);
    }
}
