/*
 * Counterpart of AudioCacheLoader. Started with FILENAME and a parcelled AudioCacheMap, it writes
 * the map with writeTo on the IntentService worker thread, one request at a time, so two saves
 * never write a file at once. Every request that has an intent gets exactly one broadcast back,
 * which carries the filename it was given.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file named by FILENAME and broadcasts SAVED,
 * or CANCELLED when there was no map to write, or ERROR; each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String BCAST_SAVED = "com.ixritia.maha.AudioCacheSaver.broadcast.SAVED";
    static final String BCAST_CANCELLED = "com.ixritia.maha.AudioCacheSaver.broadcast.CANCELLED";
    static final String BCAST_ERROR = "com.ixritia.maha.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixritia.maha.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.ixritia.maha.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result;
        // A missing name is an ERROR even when a map came with it; a name without a map gives
        // CANCELLED and writes nothing.
        if (filename == null || filename.length() == 0) {
            result = BCAST_ERROR;
        } else if (map == null) {
            result = BCAST_CANCELLED;
        } else {
            // The result starts as SAVED and is turned into ERROR by any failure while opening,
            // writing, flushing or closing.
            result = BCAST_SAVED;
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE replaces any earlier file of that name, and the file is readable
                // only by this app.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                map.writeTo(out);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                result = BCAST_ERROR;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A failed close also reports ERROR, even after the write and flush
                        // succeeded.
                        result = BCAST_ERROR;
                    }
                }
            }
        }
        // The chosen result string is used as the broadcast's action.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
