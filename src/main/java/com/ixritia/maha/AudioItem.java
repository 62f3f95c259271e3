/*
 * Immutable value that playlists, the screens and AudioService pass around, also as the
 * CURRENT_ITEM broadcast extra. Its AudioType decides how the service opens it: ASSET from the
 * app's assets, a remote file from the cache or by streaming, anything else from its uri. The
 * predicates are what callers test instead of comparing types themselves. The parcel carries the
 * fields in constructor order.
 */
package com.ixritia.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A podcast episode's album is its channel, its artist the author and
 * its date the pubDate. The duration is in seconds, 0 when unknown.
 */
public final class AudioItem implements Parcelable {
    /**
     * For an asset this is a name relative to the playlist's folder; otherwise the path or URL the
     * player opens.
     */
    private final String uri;
    private final String title;
    private final String album;
    private final String artist;
    private final String albumArtist;
    private final String date;
    private final String description;
    private final int duration;
    private final AudioType type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the constructor's parameter order, which is also writeToParcel's order.
            // AudioType.valueOf throws on a type name it does not know.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(),
                    AudioType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(String uri, String title, String album, String artist, String albumArtist,
            String date, String description, int duration, AudioType type) {
        this.uri = uri;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.date = date;
        this.description = description;
        this.duration = duration;
        this.type = type;
    }

    /** Items are told apart, and cached, by their URI. */
    String getId() {
        // Same value as getUri.
        return uri;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getAlbumArtist() {
        return albumArtist;
    }

    String getDate() {
        return date;
    }

    String getDescription() {
        return description;
    }

    int getDuration() {
        return duration;
    }

    AudioType getType() {
        return type;
    }

    /** The URI names a file in the app's assets, under the playlist's folder. */
    boolean isAsset() {
        return type == AudioType.ASSET;
    }

    /** The audio ships inside the app, so it plays without the cache. */
    boolean isBundled() {
        return type == AudioType.ASSET;
    }

    boolean isLocalFile() {
        return type == AudioType.LOCAL_FILE;
    }

    /** A file on a server, which can be streamed or downloaded into the cache. */
    boolean isRemote() {
        return type == AudioType.REMOTE_FILE;
    }

    /** A feed entry is a list of tracks, not a track; an item without a URI can't play either. */
    boolean isUnplayable() {
        // A REMOTE_FILE whose uri is "" is unplayable, and so is any FEED, whatever its uri.
        return type == AudioType.FEED || uri == null || uri.length() == 0;
    }

    /** Network URIs mean something to others, so labels and shares add them. */
    boolean shouldShowUri() {
        // Asset and local file uris name something only this device or app can reach.
        return type == AudioType.REMOTE_FILE || type == AudioType.LIVE_STREAM;
    }

    /** Same URI, title, date and type; two nulls are the same, a null and an item are not. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // True here only when both are null.
            return a == b;
        }
        // Album, artists, description and duration are ignored, so two items differing only in
        // description count as the same. AudioService uses this to tell whether a PLAY index names
        // the track already loaded.
        return equal(a.uri, b.uri) && equal(a.title, b.title) && equal(a.date, b.date)
                && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(albumArtist);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
        // The type must not be null, since name() is called on it.
        out.writeString(type.name());
    }
}
