/*
 * Holds station details for a ListenerStatsTask. Each string starts empty and the bitrate starts
 * at zero.
 */
package com.ixritia.maha;

final class TrackInfo {
    final ListenerStatsTask owner;
    String name;
    String genre;
    String url;
    String website;
    String imageUrl;
    String summary;
    int bitrate;

    private TrackInfo(ListenerStatsTask owner) {
        this.owner = owner;
        this.name = "";
        this.genre = "";
        this.url = "";
        this.website = "";
        this.imageUrl = "";
        this.summary = "";
        this.bitrate = 0;
    }

    /**
     * The byte argument is ignored; this constructor only gives package code a path to the private
     * one.
     */
    TrackInfo(ListenerStatsTask owner, byte unused) {
        this(owner);
    }
}
