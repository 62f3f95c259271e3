/*
 * Keeps the cache entries in a HashMap keyed by URI string. Every setter goes through entry(),
 * which creates a CacheItem on first use, and the status-setting ones then tell the single
 * listener. writeTo/readFrom and writeToParcel/CREATOR copy the same fields in the same order, so
 * each pair must change together. The path helpers derive a file location from the URI alone and
 * read no map state.
 */
package com.ixritia.maha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: audio URI -> CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable extra and is stored as a file by writeTo/readFrom. The listener
 * is not part of the parcel or the file. Access is synchronized because the saver and
 * CacheLoadTask read it off the main thread.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** A map with no entries, for code that needs one before the service has its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URI exactly as given, so two spellings of the same address are separate
     * entries.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * One listener at a time; setListener replaces any earlier one.
     */
    private CacheListener listener;

    AudioCacheMap() {
    }

    /**
     * Used by every setter: a missing entry is created with CacheItem's defaults and stored before
     * the field is written. Callers hold the map's lock.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Runs inside the caller's lock, so the listener is called on the setter's thread while the
     * map is still locked.
     */
    private void notifyStatusChanged(String uri, CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives CacheItem.empty() without adding an entry, so lookups never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The shared podcasts directory on external storage.
     */
    @Override
    public final String getCacheDirectory() {
        // Not synchronized, since it reads no map state.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
                .getAbsolutePath();
    }

    @Override
    public final synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized void setProgress(String uri, int progress) {
        // Only the position changes, so the listener is not called.
        entry(uri).progress = progress;
    }

    @Override
    public final synchronized void setProgress(String uri, int progress, CacheStatus status) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.status = status;
        // The listener hears the status even when it equals the old one.
        notifyStatusChanged(uri, status);
    }

    @Override
    public final synchronized void setStatus(String uri, CacheStatus status) {
        entry(uri).status = status;
        notifyStatusChanged(uri, status);
    }

    @Override
    public final synchronized void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    @Override
    public final synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry without the downloaded flag, for example one holding only a saved position,
        // does not count as cached.
        return item != null && item.downloaded;
    }

    @Override
    public final synchronized int getProgress(String uri) {
        // Locks are re-entrant, so calling the synchronized getItem while already holding the lock
        // is fine.
        return getItem(uri).progress;
    }

    @Override
    public final synchronized CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public final synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The URI's last path segment, decoded ("http://host/ep/show%2001.mp3" gives "show 01.mp3").
     * A URI without one (for example "http://host/") gives its hash in hex.
     */
    @Override
    public final String getDisplayName(String uri) {
        // getLastPathSegment gives the segment already decoded. A null uri skips parsing.
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            // String.valueOf turns a null uri into the text "null", so null still gives a fixed
            // hex name.
            name = Integer.toHexString(String.valueOf(uri).hashCode());
        }
        return name;
    }

    /**
     * The same URI always gives the same path, so a finished download can be found again from the
     * URI alone.
     */
    @Override
    public final String generateFilePath(String uri) {
        // Only the last segment is used, so ".../a/ep.mp3" and ".../b/ep.mp3" give the same file
        // path.
        return new File(getCacheDirectory(), getDisplayName(uri)).getAbsolutePath();
    }

    /**
     * File format: entry count, then per entry the URI, status name, position, file path and
     * downloaded flag.
     */
    final synchronized void writeTo(DataOutputStream out) throws IOException {
        // writeUTF throws on null, so every entry needs a non-null status and file path here.
        out.writeInt(items.size());
        // HashMap order is unspecified, so entry order in the file varies; readFrom does not
        // depend on it.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads what writeTo wrote. An unknown status name throws IllegalArgumentException.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count comes from the file; a negative count reads no entries.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // The map comes back without a listener; whoever keeps it must set one again.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final synchronized void writeToParcel(Parcel dest, int flags) {
        // Same layout as writeTo except that the flag travels as an int, 1 or 0. createFromParcel
        // must read in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    /**
     * Like readFrom, the creator builds a map without a listener.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
