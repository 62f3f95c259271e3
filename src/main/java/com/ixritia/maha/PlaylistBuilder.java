/*
 * Collects a playlist's fields through chained setters and its tracks through setTracks,
 * setResources or addTracks, and build then turns them into a Playlist. Entries typed FEED are
 * fetched over HTTP and read as RSS by addFeed and parseFeed, which append one remote-file track
 * for each episode that has an enclosure. A volatile cancel flag lets another thread stop a long
 * feed expansion. A state that moves from PENDING to RUNNING when tracks are added, and to DONE at
 * build, lets callers watch progress. A build that was cancelled or failed returns null.
 */
package com.ixritia.maha;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The screens build theirs from the resource arrays (new
 * PlaylistBuilder(context)); the playlist managers rebuild a list under its id and title and
 * expand its feed entries into the feed's episodes, which reads the feed over HTTP, so that runs
 * on the managers' worker thread and can be cancelled from another thread.
 */
final class PlaylistBuilder {
    /**
     * Elements in this namespace are kept apart from plain RSS elements. Only author and duration
     * are read from it.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    private enum State { PENDING, RUNNING, DONE }

    private String id;
    private String title;
    private String description;
    /**
     * Defaults to the moment the builder is made. setCreated replaces it, which PlaylistFile does
     * when it reloads a saved list.
     */
    private long created = System.currentTimeMillis();
    private String image;
    private String url;
    /**
     * The same list is reused throughout: setTracks clears it and addTracks appends to it, so the
     * order of those calls decides the track order.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String ownerClass;
    private LoadMode loadMode = LoadMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Volatile, so isPending and isRunning called on another thread see the worker's changes.
     */
    private volatile State state = State.PENDING;
    /**
     * Volatile, so a cancel from another thread is seen by the loops in addTracks and parseFeed.
     */
    private volatile boolean cancelled;
    private boolean failed;

    /** A screen's builder; the list's owner is the screen unless setOwnerClass says otherwise. */
    PlaylistBuilder(Context context) {
        // Uses the runtime class name, so a subclassed screen is recorded under its own name.
        this.ownerClass = context.getClass().getName();
    }

    /** A manager's builder, rebuilding the list with this id (its path) and title. */
    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The list's path, "folder/name", which is also its id. */
    PlaylistBuilder setPath(String path) {
        this.id = path;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setCreated(long created) {
        this.created = created;
        return this;
    }

    PlaylistBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    PlaylistBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    PlaylistBuilder setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    PlaylistBuilder setLoadMode(LoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Puts these tracks first; later addTracks calls append to them. */
    PlaylistBuilder setTracks(List<AudioItem> items) {
        tracks.clear();
        if (items != null) {
            tracks.addAll(items);
        }
        return this;
    }

    /** Adds the tracks of the four parallel resource arrays (see addTracks). */
    PlaylistBuilder setResources(Context context, int filesId, int titlesId, int descriptionsId,
            int typesId) {
        Resources res = context.getResources();
        // All four arrays are fetched before any track is added. A bad resource id throws from
        // Resources before the track list changes.
        return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                res.getStringArray(descriptionsId), res.getStringArray(typesId));
    }

    /**
     * Appends one track per entry of the parallel arrays; types are AudioType names. A FEED entry
     * is replaced by the episodes of the RSS feed at its URL. A feed that can't be read fails the
     * build, so build() gives null.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // Set to RUNNING even when files is empty. It moves to DONE only in build.
        state = State.RUNNING;
        // Stops at the first failed feed or on cancel, and tracks added before that point stay.
        // types must be at least as long as files. titles and descriptions may be shorter, and
        // missing entries become null.
        for (int i = 0; i < files.length && !cancelled && !failed; i++) {
            // trim allows padded names in the resource. An unknown name throws
            // IllegalArgumentException from valueOf.
            AudioType type = AudioType.valueOf(types[i].trim());
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            if (type == AudioType.FEED) {
                // The array's title is passed on as the fallback album name for the feed's
                // episodes. The description entry is not used for feeds.
                failed = !addFeed(files[i], title);
            } else {
                // A non-feed entry fills only uri, title, description and type, with duration 0.
                tracks.add(new AudioItem(files[i], title, null, null, null, null, description, 0,
                        type));
            }
        }
        return this;
    }

    /** Null when cancelled or when a feed couldn't be read. */
    Playlist build() {
        state = State.DONE;
        // Either flag outweighs the tracks already collected, however many were added.
        if (cancelled || failed) {
            return null;
        }
        return new Playlist(id, title, description, created, image, url, tracks, ownerClass,
                loadMode, shuffleMode, repeatMode);
    }

    /** Stops a running expansion at its next step; may be called from any thread. */
    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isPending() {
        return state == State.PENDING;
    }

    boolean isRunning() {
        return state == State.RUNNING;
    }

    /** Reads the feed and adds its episodes; false when it can't be fetched or parsed. */
    private boolean addFeed(String feedUrl, String feedTitle) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Any status other than 200 fails the feed without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                return parseFeed(in, feedTitle);
            } finally {
                // Closed even when parsing throws. The outer finally then disconnects.
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            // Network and parse errors become false, which addTracks turns into a failed build.
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * RSS 2.0: each item with an enclosure becomes a remote file. The channel's title is the
     * album (the array's title when the channel has none), the item's author or else the
     * channel's is the artist, and the pubDate is the date.
     */
    private boolean parseFeed(InputStream in, String feedTitle)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getNamespace returns the element's URI, and an empty
        // string for unprefixed RSS elements, which is what the plain test relies on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the XML declaration or the stream.
        parser.setInput(in, null);

        String channelTitle = null;
        String channelAuthor = null;
        List<Episode> episodes = new ArrayList<Episode>();
        Episode episode = null;
        boolean sawChannel = false;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (cancelled) {
                // Returning true keeps failed clear, and build still gives null because cancelled
                // is set. Episodes read before this point are never added.
                return true;
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                boolean plain = "".equals(parser.getNamespace());
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                // Depth is 1 for the root element, 2 for channel, 3 for the channel's children and
                // its items, and 4 for an item's children. Names are matched only at their
                // expected level, so a title at depth 3 belongs to the channel and one at depth 4
                // belongs to the episode.
                int depth = parser.getDepth();
                if (depth == 2 && plain && "channel".equals(name)) {
                    sawChannel = true;
                } else if (depth == 3 && plain && "item".equals(name)) {
                    episode = new Episode();
                } else if (depth == 3) {
                    if (plain && "title".equals(name)) {
                        channelTitle = parser.nextText();
                    } else if ("author".equals(name) && (itunes || plain && channelAuthor == null)) {
                        channelAuthor = parser.nextText();
                    }
                } else if (depth == 4 && episode != null) {
                    if (plain && "title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if (plain && "enclosure".equals(name)) {
                        // The URL is an attribute, so nextText is not called and the parser stays
                        // on the start tag.
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if (plain && "pubDate".equals(name)) {
                        episode.pubDate = parser.nextText();
                    } else if (plain && "description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if (itunes && "duration".equals(name)) {
                        episode.duration = parseDuration(parser.nextText());
                    } else if ("author".equals(name) && (itunes || plain && episode.author == null)) {
                        episode.author = parser.nextText();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3
                    && "item".equals(parser.getName())) {
                // Only items with a non-empty enclosure URL are kept.
                if (episode != null && episode.url != null && episode.url.length() > 0) {
                    episodes.add(episode);
                }
                // Cleared so that depth-4 tags outside an item are not attached to the previous
                // episode.
                episode = null;
            }
            event = parser.next();
        }
        // A document with no channel at depth 2 fails the feed, even though it parsed.
        if (!sawChannel) {
            return false;
        }

        // An empty channel title also falls back to the array's title.
        String album = channelTitle != null && channelTitle.length() > 0 ? channelTitle : feedTitle;
        for (Episode e : episodes) {
            tracks.add(new AudioItem(e.url, e.title, album,
                    e.author != null ? e.author : channelAuthor, null, e.pubDate, e.description,
                    e.duration, AudioType.REMOTE_FILE));
        }
        return true;
    }

    /** itunes:duration as h:mm:ss, mm:ss or plain seconds; 0 when unreadable. */
    private static int parseDuration(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // Each part shifts the running total one base-60 place. "1:02:03" gives
                // (1*60+2)*60+3 = 3723, and "90" gives 90. Fractions are cut off per part, so
                // "5:30.5" gives 330.
                seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** One item of a feed while it is read. */
    private static final class Episode {
        String title;
        String url;
        String pubDate;
        String description;
        String author;
        int duration;
    }
}
