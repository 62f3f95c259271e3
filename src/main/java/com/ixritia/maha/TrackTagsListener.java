package com.ixritia.maha;

/**
 * Receives a file's or an asset's tags on the main thread once FileTrackLoader or AssetInfoTask
 * has read them. A tag the media lacks, or every tag when the media can't be read, is null.
 */
interface TrackTagsListener {
    void onTagsLoaded(String title, String album, String artist, String year);
}
