package com.bravemex.ghostsoundringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final int TIMEOUT_MILLISECS = 15000;
    /** An entry line of a .pls list: FileN=uri or TitleN=title. */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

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
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /** The fetch under way, for cancel() to break off. */
        private volatile HttpURLConnection connection;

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

        /**
         * Adds the tracks like addTracks, but fetches each remote playlist over HTTP and puts the
         * entries it lists in its place. Those entries are taken as live streams: an .m3u or .pls list
         * is how a radio station publishes the addresses of its stream. Runs on the caller's thread
         * until done or until cancel() is called from another one.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = trackType(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addListed(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException e) {
                // A connection that cancel() breaks off may also fail this way.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                connection = null;
                finished = true;
            }
            return this;
        }

        /** Adds the entries of an .m3u or .pls list, titled as in the list or else with the given title. */
        private void addListed(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                if (cancelled) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Entries by their number in a .pls list, by their order in an .m3u list.
                Map<Integer, AudioItem> listed = new TreeMap<Integer, AudioItem>();
                boolean pls = false;
                String extinfTitle = null;
                for (String line = in.readLine(); line != null && !cancelled; line = in.readLine()) {
                    line = line.trim();
                    Matcher m = PLS_LINE.matcher(line);
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && m.matches()) {
                        Integer n = Integer.valueOf(m.group(2));
                        if (!listed.containsKey(n)) {
                            listed.put(n, new AudioItem(null, null, description, AudioItem.TrackType.STREAM));
                        }
                        if (m.group(1).equalsIgnoreCase("File")) {
                            listed.get(n).uri = new URL(c.getURL(), m.group(3).trim()).toString();
                        } else {
                            listed.get(n).title = m.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        extinfTitle = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(c.getURL(), line).toString();
                        listed.put(listed.size(), new AudioItem(uri, extinfTitle, description, AudioItem.TrackType.STREAM));
                        extinfTitle = null;
                    }
                }
                int added = 0;
                for (AudioItem item : listed.values()) {
                    if (item.uri != null && !cancelled) {
                        if (item.title == null || item.title.length() == 0) {
                            item.title = title;
                        }
                        items.add(item);
                        added++;
                    }
                }
                if (added == 0 && !cancelled) {
                    throw new IOException(url + " lists no tracks");
                }
            } finally {
                c.disconnect();
            }
        }

        /** The playlist; null when a remote playlist could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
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

        /** Stops expand(), also in the middle of a fetch; may be called from any thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** Made, but expand() has not started yet. */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Saves a playlist as JSON in a private file of the app, or loads one. Setting action to CANCEL
     * from another thread stops a load or save under way.
     */
    public static class PlaylistFileHandler {
        public enum Action { NONE, CANCEL }

        public volatile Action action = Action.NONE;
        /** Save time of the file, ms. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        /** For loading. */
        public PlaylistFileHandler() {
        }

        /** For saving the given playlist. */
        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the playlist and its save time; FileNotFoundException when there is no such file. */
        public void load(Context c, String filename) throws IOException {
            started = true;
            try {
                InputStream in = c.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.ownerClassName = string(json, "ownerClassName");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = p;
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IllegalArgumentException e) {
                failed = true;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        /** Writes the playlist and the save time; IOException also when cancelled before writing. */
        public void save(Context c, String filename) throws IOException {
            started = true;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("playMode", playlist.playMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("ownerClassName", playlist.ownerClassName);
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("uri", item.uri);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (isCancelled()) {
                    throw new IOException("saving " + filename + " cancelled");
                }
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = !isCancelled();
                throw e;
            } finally {
                finished = true;
            }
        }

        /** The playlist that was loaded, or the one given for saving. */
        public Playlist getPlaylist(Context c) throws IOException {
            return playlist;
        }

        /** A null value is stored as a missing key. */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        public boolean isCancelled() {
            return action == Action.CANCEL;
        }

        /** The last load or save ended with an error. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** Made, but no load or save has started yet. */
        public boolean isPending() {
            return !started;
        }
    }
}
