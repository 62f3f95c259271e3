/*
 * Each start request is handled in turn on IntentService's single worker thread, so two loads
 * never read at the same time. The cancelled flag is written by onDestroy on the main thread and
 * read by the worker thread. Callers tell results apart by action and by the FILENAME extra.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's private file named by FILENAME and broadcasts LOADED with the map
 * as AUDIO_CACHE. A file that does not exist yet loads as an empty map. An unreadable file gives
 * ERROR; a load still running when the service is destroyed gives CANCELLED. Every result carries
 * FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    static final String BCAST_LOADED = "com.ixritia.maha.AudioCacheLoader.broadcast.LOADED";
    static final String BCAST_CANCELLED = "com.ixritia.maha.AudioCacheLoader.broadcast.CANCELLED";
    static final String BCAST_ERROR = "com.ixritia.maha.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixritia.maha.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.ixritia.maha.extra.AUDIO_CACHE";

    /**
     * Set once in onDestroy and never cleared, since the instance is not used again after it is
     * destroyed.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A null or empty filename skips reading and leaves map null, so the result is ERROR (or
        // CANCELLED), carrying that same filename.
        if (filename != null && filename.length() > 0) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                // Nothing saved under this name yet.
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // Reached for a truncated or corrupt file (an EOFException is an IOException) or
                // an unknown status name from readFrom; map stays null and the result becomes
                // ERROR.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // the map is already read
                    }
                }
            }
        }
        Intent result = new Intent();
        // Cancellation wins even over a map that was read, so a load that overlaps onDestroy never
        // reports LOADED.
        if (cancelled) {
            result.setAction(BCAST_CANCELLED);
        } else if (map != null) {
            result.setAction(BCAST_LOADED);
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        } else {
            result.setAction(BCAST_ERROR);
        }
        // A broadcast carrying a category matches only receivers whose filters list it, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
