/*
 * MediaPlayer subclass that AudioService creates anew for each source. Whether the source is a
 * live stream is fixed at construction, and supports answers per PlayerOperation from it; the
 * service asks supports(SEEK_TO) before every seek.
 */
package com.ixritia.maha;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer, which knows what its source allows: a live stream can't seek.
 */
final class AudioPlayer extends MediaPlayer {
    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        super();
        this.liveStream = liveStream;
    }

    final boolean supports(PlayerOperation operation) {
        switch (operation) {
        case SEEK_TO:
            return !liveStream;
        // Every other operation is allowed for any source.
        default:
            return true;
        }
    }
}
