/*
 * Playlist play order, passed to Playlist.setShuffleMode.
 */
package com.ixritia.maha;

enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
