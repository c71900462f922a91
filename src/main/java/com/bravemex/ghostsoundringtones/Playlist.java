package com.bravemex.ghostsoundringtones;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen, the one being played and the order they are played in.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceType { MANUAL, COMPLETION }

    public enum PlayMode { AUTOMATIC, MANUAL }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    /** Asset sub-folder of the tracks; empty when they are at the top of the assets. */
    public String folder = "";
    public String ownerClassName;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** List positions in shuffled play order; null until shuffle() is called. */
    private List<Integer> shuffledOrder;

    /** True when an entry of the track list is a remote playlist that must be expanded. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The track type that a string of a track-types array names ("asset", "file", "stream", "playlist"). */
    static AudioItem.TrackType trackType(String name) {
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same instance: the very list the caller holds. */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks at the same list positions. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new random play order, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS wraps to the first, otherwise no track is current any more.
     */
    public void next(AdvanceType how) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (how == AdvanceType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> order = playOrder();
        int at = order.indexOf(currentIndex);
        if (at + 1 < order.size()) {
            currentIndex = order.get(at + 1);
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? order.get(0) : -1;
        }
    }

    /** Moves to the previous track of the play order; from the first, ALL_TRACKS wraps to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        List<Integer> order = playOrder();
        int at = order.indexOf(currentIndex);
        if (at > 0) {
            currentIndex = order.get(at - 1);
        } else if (at == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            currentIndex = order.get(0);
        }
    }

    /**
     * Builds a playlist: the screens fill it from their resource arrays, the playlist managers expand
     * its remote playlists.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four parallel arrays, remote playlists left as they are. */
        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType(types[i])));
            }
            return this;
        }

        static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        // TODO(issue 3): fetch each remote playlist and put its entries in its place.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.playMode = playMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isPending() {
            return false;
        }
    }

    // TODO(issue 3): JSON save and load of a playlist in the app's private files.
    public static class PlaylistFileHandler {
        public enum Action { NONE, LOAD, SAVE, CANCEL }

        public volatile Action action = Action.NONE;
        public long timestamp;

        public PlaylistFileHandler() {
        }

        public PlaylistFileHandler(Playlist playlist) {
        }

        public void load(Context c, String filename) throws java.io.IOException {
            throw new java.io.FileNotFoundException(filename);
        }

        public void save(Context c, String filename) throws java.io.IOException {
            throw new java.io.IOException("not written yet");
        }

        public Playlist getPlaylist(Context c) throws java.io.IOException {
            return null;
        }

        public boolean isCancelled() {
            return action == Action.CANCEL;
        }

        public boolean hasFailed() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isPending() {
            return false;
        }
    }
}
