/*
 * Receives the four tags through TrackTagsListener and copies them into the radio screen's
 * trackInfo fields. It empties the Shoutcast field and takes the description from the item before
 * dialog 2 is shown.
 */
package com.ixritia.maha;

/**
 * Fills the radio screen's track info fields from a file's or an asset's tags. It removes dialog 3
 * first and ends by showing dialog 2. A missing title tag leaves the item's own title.
 */
final class LoadCallback implements TrackTagsListener {
    final Radio120874 radio;
    final AudioItem item;

    LoadCallback(Radio120874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String title, String album, String artist, String year) {
        radio.removeDialog(3);

        radio.onMetadataReceived();

        // An empty title tag counts as missing, the same as null.
        radio.trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
        radio.trackInfoAlbum = album;
        radio.trackInfoArtist = artist;
        radio.trackInfoYear = year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
