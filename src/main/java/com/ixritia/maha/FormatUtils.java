/*
 * Turns byte counts into display strings through the platform's file size formatter, and into int
 * values for a progress bar.
 */
package com.ixritia.maha;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Byte counts for the download progress text and bar.
 */
final class FormatUtils {
    private FormatUtils() {
    }

    /** The format with the size as its %1$s, e.g. "1.2 MB". */
    static String formatBytes(Context context, long bytes, String format) {
        // The format must hold a %1$s slot, which receives the size as text that is already
        // formatted.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** The format with the sizes as its %1$s and %2$s, e.g. "1.2 MB" of "3.4 MB". */
    static String formatBytes(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Bytes as a ProgressBar value: whole KiB, so files up to 2 TiB fit in an int. Progress and
     * max must both go through this.
     */
    static int toProgressValue(long bytes) {
        // Integer division drops the remainder: 5,000,000 bytes gives 4882, and any count under
        // 1024 gives 0.
        return (int) (bytes / 1024);
    }
}
