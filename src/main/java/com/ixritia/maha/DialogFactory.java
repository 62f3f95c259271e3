package com.ixritia.maha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the screens' shared dialog, id 0: the app's name and version with an OK button.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog create(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        try {
            String version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            if (version != null) {
                builder.setMessage(activity.getString(R.string.dialog_version, version));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found; without it the dialog shows the name alone.
        }
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
