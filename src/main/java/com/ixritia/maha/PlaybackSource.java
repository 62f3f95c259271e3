/*
 * Two playback sources: a stream or a download.
 */
package com.ixritia.maha;

enum PlaybackSource {
    STREAM, DOWNLOAD
}
