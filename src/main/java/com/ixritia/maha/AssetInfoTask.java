/*
 * Background tag reader for tracks that ship as assets. The caller executes it with one open
 * AssetFileDescriptor; doInBackground reads the tags off the main thread through FileTrackLoader's
 * helpers, and onPostExecute passes the four tags to the TrackTagsListener. From execute on, the
 * task owns the descriptor and closes it on every path.
 */
package com.ixritia.maha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of a bundled asset through its open
 * AssetFileDescriptor, closes the descriptor, and hands the tags to the listener on the main
 * thread.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackTagsListener listener;

    AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read and closed; any others passed in are ignored.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes inside a larger file, so passing only
            // the descriptor would read the wrong data.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileTrackLoader.readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable media leaves every tag unknown.
            return new String[4];
        } finally {
            // Release and close run after success and failure alike, so neither the retriever nor
            // the descriptor is left open.
            FileTrackLoader.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread. After a read failure every one of the four values is null.
        listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
