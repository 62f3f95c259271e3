/*
 * How a playlist repeats; the radio playlist receiver always sets OFF.
 */
package com.ixritia.maha;

enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
