/*
 * Saves and loads a Playlist as one JSON object in the app's private files. toJson writes the
 * playlist's fields and each track's fields, and fromJson reads them back into AudioItems and
 * hands them to a PlaylistBuilder. Each instance serves one call: make it empty, then call load
 * and getPlaylist, or make it with a playlist and call save. The state, failed and lastModified
 * fields report how that call went.
 */
package com.ixritia.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files dir. The managers use one instance per load or
 * save, on their worker thread; setting cancelState to CANCELLED from another thread stops a
 * running load.
 */
final class PlaylistFile {
    private enum State { PENDING, RUNNING, DONE }

    /** Set by the managers to stop a pending or running load. */
    volatile CancelState cancelState = CancelState.NONE;
    /** The file's modification time, set by load. */
    long lastModified;

    /**
     * Volatile, so isPending and isRunning called from another thread see the worker's changes.
     */
    private volatile State state = State.PENDING;
    private boolean failed;
    /**
     * For a load it stays null until the JSON is read successfully. save needs the constructor
     * that sets it.
     */
    private Playlist playlist;

    /** For a load. */
    PlaylistFile() {
    }

    /** For saving this playlist. */
    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the playlist from the file. A file that isn't a saved playlist fails the load
     * (hasFailed) rather than throwing.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename) throws IOException {
        state = State.RUNNING;
        try {
            // A load cancelled before it starts still ends DONE through the finally, with no
            // playlist and failed left false.
            if (isCancelled()) {
                return;
            }
            // getFileStreamPath resolves the name inside the files dir, and File.lastModified
            // gives 0 for a missing file. openFileInput below then throws FileNotFoundException.
            lastModified = context.getFileStreamPath(filename).lastModified();
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8);
            try {
                // Cancel is checked between 4096-char chunks, so a large file stops within one
                // chunk of being cancelled.
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                // JSONException covers malformed text and missing required keys.
                // IllegalArgumentException comes from an enum valueOf given an unknown name.
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            }
        } finally {
            // Set on every exit, thrown IOExceptions included, so isRunning never stays true after
            // load returns.
            state = State.DONE;
        }
    }

    /** The playlist that load read; the context is not needed once it is read. */
    Playlist getPlaylist(Context context) {
        return playlist;
    }

    /** Writes the playlist to the file, replacing it. */
    void save(Context context, String filename) throws IOException {
        state = State.RUNNING;
        try {
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                failed = true;
                // The JSON failure is reported as an IOException, so callers handle a single
                // exception type, and the file is never opened.
                throw new IOException(e);
            }
            // MODE_PRIVATE opens the file truncated and readable only by this app.
            Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } finally {
            state = State.DONE;
        }
    }

    boolean hasFailed() {
        return failed;
    }

    boolean isCancelled() {
        return cancelState == CancelState.CANCELLED;
    }

    boolean isPending() {
        return state == State.PENDING;
    }

    boolean isRunning() {
        return state == State.RUNNING;
    }

    /** The cursor and player state are not saved: a loaded list starts stopped on its first track. */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the key out, and fromJson's optString(key, null)
        // reads an absent key back as null.
        json.put("id", playlist.getId());
        json.put("title", playlist.getTitle());
        json.put("description", playlist.getDescription());
        json.put("created", playlist.getCreated());
        json.put("image", playlist.getImage());
        json.put("url", playlist.getUrl());
        json.put("ownerClass", playlist.getOwnerClass());
        // The name is read back with valueOf in fromJson, so the enum constants must keep their
        // names for saved files to load.
        json.put("loadMode", playlist.getLoadMode().name());
        json.put("shuffleMode", playlist.getShuffleMode().name());
        json.put("repeatMode", playlist.getRepeatMode().name());
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.getTracks()) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.getUri());
            jsonItem.put("title", item.getTitle());
            jsonItem.put("album", item.getAlbum());
            jsonItem.put("artist", item.getArtist());
            jsonItem.put("albumArtist", item.getAlbumArtist());
            jsonItem.put("date", item.getDate());
            jsonItem.put("description", item.getDescription());
            jsonItem.put("duration", item.getDuration());
            jsonItem.put("type", item.getType().name());
            items.put(jsonItem);
        }
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // items, each item's type and the three modes are required, through getJSONArray and
        // getString. Every other field is optional.
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>(jsonItems.length());
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            items.add(new AudioItem(jsonItem.optString("uri", null),
                    jsonItem.optString("title", null),
                    jsonItem.optString("album", null),
                    jsonItem.optString("artist", null),
                    jsonItem.optString("albumArtist", null),
                    jsonItem.optString("date", null),
                    jsonItem.optString("description", null),
                    jsonItem.optInt("duration", 0),
                    AudioType.valueOf(jsonItem.getString("type"))));
        }
        // No addTracks call runs here, so this build cannot be cancelled or failed and always
        // gives a Playlist. A missing created value becomes 0 rather than the current time.
        return new PlaylistBuilder(json.optString("id", null), json.optString("title", null))
                .setDescription(json.optString("description", null))
                .setCreated(json.optLong("created", 0))
                .setImage(json.optString("image", null))
                .setUrl(json.optString("url", null))
                .setOwnerClass(json.optString("ownerClass", null))
                .setLoadMode(LoadMode.valueOf(json.getString("loadMode")))
                .setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")))
                .setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
                .setTracks(items)
                .build();
    }
}
