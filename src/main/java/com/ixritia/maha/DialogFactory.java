/*
 * Creates a new dialog on each call. The OK button has no listener, so pressing it only closes the
 * dialog.
 */
package com.ixritia.maha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' shared dialog, id 0: the app's name with an OK button.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
