/*
 * Completes a file or asset tag load for the podcast screen: it clears the load state, copies the
 * tags into the screen's track info fields and opens the info dialog.
 */
package com.ixritia.maha;

/**
 * Fills the podcast screen's track info fields from a file's or an asset's tags. It removes
 * dialog 3 first and ends by showing dialog 2. A missing title tag leaves the item's own title.
 */
final class TrackLoadCallback implements TrackTagsListener {
    final Podcast14496 podcast;
    final AudioItem item;

    TrackLoadCallback(Podcast14496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String title, String album, String artist, String year) {
        podcast.removeDialog(3);

        // The load is over: a restored screen must not start it again.
        podcast.trackLoadTask = null;
        podcast.pendingTrackInfo = null;

        podcast.trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
        // Album, artist and year are stored as given, even when null or empty.
        podcast.trackInfoAlbum = album;
        podcast.trackInfoArtist = artist;
        podcast.trackInfoYear = year;
        // Tags carry no stream stats, so that text is blanked.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
