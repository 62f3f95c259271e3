/*
 * Runs file deletion off the main thread for FileDeleteCallback and reports one success flag for
 * all the paths.
 */
package com.ixritia.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and hands the outcome to the callback on the main
 * thread: true when every file is gone afterwards.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already missing counts as deleted, because delete returns false but
            // exists is false too. For example, paths a (removed) and b (still there afterwards)
            // give false.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
