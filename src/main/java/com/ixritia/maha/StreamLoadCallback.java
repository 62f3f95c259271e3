/*
 * Completes a stream info load for the podcast screen: it clears the load state, turns the stats
 * into a title and a multi-line stats text, and blanks the tag fields before opening the info
 * dialog. The item supplies the title and description whatever the stats say.
 */
package com.ixritia.maha;

/**
 * Fills the podcast screen's track info fields from a live stream's listener stats. It removes
 * dialog 3 first and ends by showing dialog 2.
 */
final class StreamLoadCallback implements MetadataListener {
    final Podcast14496 podcast;
    final AudioItem item;

    StreamLoadCallback(Podcast14496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats lStats) {
        podcast.removeDialog(3);

        // The load is over: a restored screen must not start it again.
        podcast.trackLoadTask = null;
        podcast.pendingTrackInfo = null;

        // Null or empty stats leave only the item title, with the stats text blank.
        if (lStats == null || lStats == ListenerStats.empty()) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        } else {
            String ls = System.getProperty("line.separator");
            // Any non-zero status reads as online. For the title, item Station with stream title
            // Song gives Station, a blank line, then Song.
            String status = lStats.getStatus() != 0 ? podcast
                    .getString(R.string.metadata_status_online)
                    : podcast.getString(R.string.metadata_status_offline);
            // A non-empty stream title goes under the item title after a blank line.
            if (lStats.getTitle().length() > 0)
                podcast.trackInfoTitle = item.getTitle() + ls + ls + lStats.getTitle();
            else
                podcast.trackInfoTitle = item.getTitle();
            // The stats text has five lines: status, current and unique listeners, peak, maximum,
            // and bitrate, each from a string resource.
            podcast.trackInfoShoutcast = status + ls
                    + podcast.getString(R.string.metadata_current_listeners, lStats.getCurrentListeners(), lStats.getUniqueListeners()) + ls
                    + podcast.getString(R.string.metadata_peak_listeners, lStats.getPeakListeners()) + ls
                    + podcast.getString(R.string.metadata_max_listeners, lStats.getMaxListeners()) + ls
                    + podcast.getString(R.string.metadata_bitrate, lStats.getBitrate());
        }
        // Artist, album and year are always cleared, whatever the stats held.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        // The description is always the item's own, never taken from the stats.
        podcast.trackInfoDescription = item.getDescription();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
