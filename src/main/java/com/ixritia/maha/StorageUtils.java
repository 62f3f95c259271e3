/*
 * Static helper only; a read-only mount reports MEDIA_MOUNTED_READ_ONLY, so the check gives false
 * for it.
 */
package com.ixritia.maha;

import android.os.Environment;

/**
 * External storage checks.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
