/*
 * AudioService passes this to Playlist.next: skip sends MANUAL, a finished track AUTOMATIC.
 */
package com.ixritia.maha;

/**
 * MANUAL moves on because the user asked; AUTOMATIC because a track ended, so repeat modes apply.
 */
enum AdvanceMode {
    MANUAL, AUTOMATIC
}
