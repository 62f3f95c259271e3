/*
 * removeDialog, unlike dismissDialog, drops the dialog, so the next showDialog(2) builds it
 * afresh. The two fields are cleared first, the same way InfoOkListener handles the OK button.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (dialog 2) when it is cancelled with the back key, so the screen no
 * longer counts it as showing and the next one starts at the top.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast14496 podcast;

    InfoCancelListener(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
        podcast.trackInfoScrollY = 0;
        podcast.removeDialog(2);
    }
}
