/*
 * When dialog 3 is cancelled, cancels any running track load task with interruption allowed,
 * clears that task and the pending track info on the activity, and removes the managed dialog so
 * it is built again next time.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Stops reading the track info when its progress dialog (dialog 3) is cancelled: the task is
 * cancelled, so no info dialog follows, and the pending item is dropped.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast14496 podcast;

    ProgressCancelListener(Podcast14496 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The null check covers a task that already finished or never started, and dropping the
        // reference keeps it from being cancelled twice.
        if (podcast.trackLoadTask != null) {
            podcast.trackLoadTask.cancel(true);
            podcast.trackLoadTask = null;
        }
        podcast.pendingTrackInfo = null;
        podcast.removeDialog(3);
    }
}
