/*
 * Cancels the running track info task, clears the item it was loading and removes the progress
 * dialog, so a fresh one is built on next use.
 */
package com.ixritia.maha;

import android.content.DialogInterface;

/**
 * Stops reading the track info when its progress dialog (dialog 3) is cancelled: the task is
 * cancelled, so no info dialog follows, and the pending item is dropped.
 */
final class Radio120874_ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio120874 radio;

    Radio120874_ProgressCancelListener(Radio120874 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.loadTask != null) {
            radio.loadTask.cancel(true);
            // Nulling it lets the null check skip it on a later cancel.
            radio.loadTask = null;
        }
        radio.trackInfoItem = null;
        radio.removeDialog(3);
    }
}
