/*
 * Reads a media file's title, album, artist and year tags in doInBackground and passes the four
 * strings to a TrackTagsListener in onPostExecute. doInBackground opens the path or URL in a
 * MediaMetadataRetriever and readTags pulls the tags from it. release frees the retriever in a
 * finally block, so it runs whether reading worked or threw.
 */
package com.ixritia.maha;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a file, named by its path or, for a remote
 * file, its http URL, and hands them to the listener on the main thread.
 */
final class FileTrackLoader extends TrackInfoTask<String, String[]> {
    private final TrackTagsListener listener;

    FileTrackLoader(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; any further URIs are ignored.
            String uri = uris[0];
            // Remote URLs go through the overload that takes request headers, here an empty map;
            // local paths use the plain overload.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable media leaves every tag unknown.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The array always has four slots, so these indexes never go out of range; after a failure
        // all four slots are null.
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * @return title, album, artist and year; the year falls back to the date tag.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.length() == 0) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                year };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
