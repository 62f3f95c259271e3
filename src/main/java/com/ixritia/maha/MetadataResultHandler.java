/*
 * Handles a listener-stats result for one AudioItem. It removes dialog 3, fills the radio's
 * track-info fields from the item and the stats, and then shows dialog 2.
 */
package com.ixritia.maha;

final class MetadataResultHandler implements MetadataListener {
    final Radio120874 radio;
    final AudioItem item;

    MetadataResultHandler(Radio120874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats lStats) {
        radio.removeDialog(3);

        radio.onMetadataReceived();

        // A null result, or the very object returned by ListenerStats.empty(), falls back to the
        // item title with no stats text.
        if (lStats == null || lStats == ListenerStats.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String ls = System.getProperty("line.separator");
            // Any nonzero status counts as online, and zero as offline.
            String status = lStats.getStatus() != 0 ? radio
                    .getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline);
            // A non-empty stream title goes below the item title after a blank line: the item
            // title, two separators, then the stream title.
            if (lStats.getTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + ls + ls + lStats.getTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // The stats text has five lines: status, current and unique listeners, peak, max, then
            // bitrate.
            radio.trackInfoShoutcast = status + ls
                    + radio.getString(R.string.metadata_current_listeners, lStats.getCurrentListeners(), lStats.getUniqueListeners()) + ls
                    + radio.getString(R.string.metadata_peak_listeners, lStats.getPeakListeners()) + ls
                    + radio.getString(R.string.metadata_max_listeners, lStats.getMaxListeners()) + ls
                    + radio.getString(R.string.metadata_bitrate, lStats.getBitrate());
        }
        // Artist, album and year are always cleared, whatever the stats held.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        
        // Every field and the flag are set before showDialog(2) is called.
        radio.showingTrackInfo = true;
        
        radio.showDialog(2);
    }
}
