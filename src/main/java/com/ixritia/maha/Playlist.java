/*
 * Keeps a copied track list with its metadata and a cursor that next, previous and setCurrentIndex
 * move. The shuffle state is a permutation of indexes plus a position in it; shuffle draws the
 * permutation, and while one exists the cursor follows it instead of list order. currentIndex is
 * always -1 or a valid index, and shuffleOrder, when present, has one entry per track. Repeat mode
 * matters only in next, where it decides whether an automatic advance stays, stops or wraps.
 */
package com.ixritia.maha;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the player's state and the shuffle
 * and repeat modes that move the cursor. The id is the list's path, "folder/name"; assets of the
 * list live in the folder. Built by PlaylistBuilder; handed over in this process only (the
 * managers' static field and the bound AudioService).
 */
final class Playlist {
    private final String id;
    private final String title;
    private final String description;
    private final long created;
    private final String image;
    private final String url;
    private final List<AudioItem> items;
    private final String ownerClass;
    private final LoadMode loadMode;

    /**
     * Either -1 (no track chosen) or a valid index into items; every method that moves it keeps
     * this.
     */
    private int currentIndex;
    private PlayerState playerState = PlayerState.Stopped;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;

    /** The shuffled play order and the cursor's place in it; null unless shuffling. */
    private int[] shuffleOrder;
    /**
     * Index into shuffleOrder of the current track. It is -1 when a round did not start at a
     * track, so the next advance lands on position 0.
     */
    private int shufflePosition;
    private final Random random = new Random();

    Playlist(String id, String title, String description, long created, String image, String url,
            List<AudioItem> items, String ownerClass, LoadMode loadMode, ShuffleMode shuffleMode,
            RepeatMode repeatMode) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.created = created;
        this.image = image;
        this.url = url;
        // Copied, so later changes to the caller's list don't reach this playlist; getTracks then
        // exposes the copy read-only.
        this.items = new ArrayList<AudioItem>(items);
        this.ownerClass = ownerClass;
        this.loadMode = loadMode;
        this.repeatMode = repeatMode;
        // The cursor starts on the first track, so play and next work before anything is chosen.
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
        // Runs after currentIndex is set, so a shuffled start puts the current track first.
        // shuffleMode is still null here, so SHUFFLE always draws an order.
        setShuffleMode(shuffleMode);
    }

    /**
     * True when an entry of the types array is a feed (with a URL in the files array), which the
     * playlist manager must expand.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // The two arrays are read in parallel, only up to the shorter one. A FEED type counts only
        // when its file entry is not blank after trimming.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioType.FEED.name().equals(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    String getId() {
        return id;
    }

    /** The part of the path before the last slash, "" when there is none. */
    String getFolder() {
        if (id == null) {
            return null;
        }
        // For "news/daily" this gives "news"; an id with no slash gives "", and a null id gives
        // null.
        int slash = id.lastIndexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    long getCreated() {
        return created;
    }

    String getImage() {
        return image;
    }

    String getUrl() {
        return url;
    }

    /** The class name of the screen that shows this list (the notification opens it). */
    String getOwnerClass() {
        return ownerClass;
    }

    LoadMode getLoadMode() {
        return loadMode;
    }

    List<AudioItem> getTracks() {
        return Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an index outside the list. */
    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    /** -1 when the list is empty. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moves the cursor; an index outside the list other than -1 is ignored. When shuffling, a
     * track picked this way starts a new shuffled round, so the rest of the list follows it.
     */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            // Picking a different track while shuffling draws a fresh order with that track at
            // position 0. Picking the current track again keeps the order and its position.
            if (shuffleOrder != null && index != currentIndex) {
                shuffle(index);
            }
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The first index holding the same item (AudioItem.isSameItem), or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index whose item has this URI, or -1. */
    int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /** Turning shuffle on draws a new order that starts at the current track. */
    void setShuffleMode(ShuffleMode mode) {
        if (mode == ShuffleMode.SHUFFLE) {
            // Setting SHUFFLE again while already shuffling keeps the current order and position.
            if (shuffleMode != ShuffleMode.SHUFFLE || shuffleOrder == null) {
                shuffle(currentIndex);
            }
        } else {
            // Any other mode drops the order, so next and previous return to list order from the
            // current index.
            shuffleOrder = null;
        }
        shuffleMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Moves the cursor to the next track, in shuffled order when shuffling. AUTOMATIC (a track
     * ended) stays on the track under ONE_TRACK and stops at the end unless ALL_TRACKS; MANUAL
     * always moves and wraps around.
     *
     * @return false when there is no next track (the cursor is left where it was)
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // Under ONE_TRACK an automatic advance returns true without moving, so the same track
        // plays again. A cursor of -1 falls through to a normal advance.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // MANUAL always wraps; AUTOMATIC wraps only under ALL_TRACKS, so with any other repeat
        // mode the end of the list returns false.
        boolean wrap = !automatic || repeatMode == RepeatMode.ALL_TRACKS;
        if (shuffleOrder != null) {
            if (shufflePosition + 1 < shuffleOrder.length) {
                shufflePosition++;
            } else if (wrap) {
                // A new round in a new order, which doesn't start with the track just played.
                shuffle(-1);
                // Example: a round [2,0,1] ends on track 1. If the new draw is [1,2,0], slot 0
                // swaps with slot 1 or 2, so track 1 is not played twice in a row. A one-track
                // list skips this step.
                if (shuffleOrder.length > 1 && shuffleOrder[0] == currentIndex) {
                    swap(shuffleOrder, 0, 1 + random.nextInt(shuffleOrder.length - 1));
                }
                shufflePosition = 0;
            } else {
                return false;
            }
            currentIndex = shuffleOrder[shufflePosition];
        } else {
            // From -1 this gives 0, so next with no current track starts at the first one.
            int index = currentIndex + 1;
            if (index >= items.size()) {
                if (!wrap) {
                    return false;
                }
                index = 0;
            }
            currentIndex = index;
        }
        return true;
    }

    /**
     * Moves the cursor to the previous track (back through the shuffled order when shuffling),
     * wrapping from the first to the last.
     *
     * @return false when the list is empty
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleOrder != null) {
            // Going back from position 0, or from -1, moves to the end of the current order;
            // unlike next, no new order is drawn.
            shufflePosition = shufflePosition > 0 ? shufflePosition - 1 : shuffleOrder.length - 1;
            currentIndex = shuffleOrder[shufflePosition];
        } else {
            // A cursor of 0 or -1 wraps to the last track.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
        return true;
    }

    /** The same list: the same id. */
    boolean isSameAs(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    boolean isIdenticalTo(Playlist other) {
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new order of all tracks, with first (when valid) at its start. */
    private void shuffle(int first) {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates shuffle: each slot, from the end, swaps with a random slot at or before it,
        // so every order has the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        shuffleOrder = order;
        // With no valid first track the position starts at -1, so the next advance takes slot 0.
        shufflePosition = -1;
        if (isValidIndex(first)) {
            // Moves first to slot 0 by swapping it with its slot, leaving the rest of the draw in
            // place.
            swap(order, 0, positionInOrder(first));
            shufflePosition = 0;
        }
    }

    /**
     * Linear search of shuffleOrder. It always finds a valid index, since the order holds each
     * index exactly once.
     */
    private int positionInOrder(int index) {
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }
}
