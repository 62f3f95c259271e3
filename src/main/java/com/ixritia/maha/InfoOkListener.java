/*
 * Handles the OK button of the podcast screen's track info dialog. It clears the showing flag,
 * resets the saved scroll to 0, then removes dialog 2, so the next showing builds a new dialog.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (dialog 2) when its OK button is pressed, so the screen no longer
 * counts it as showing and the next one starts at the top.
 */
final class InfoOkListener implements DialogInterface.OnClickListener {
    final Podcast14496 podcast;

    InfoOkListener(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
        podcast.trackInfoScrollY = 0;
        podcast.removeDialog(2);
    }
}
