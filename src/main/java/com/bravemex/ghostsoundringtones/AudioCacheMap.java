/*
 * Maps each source uri to a CacheItem with its state, cached flag, file path and progress. The
 * status, path and status-with-progress setters make an entry on first use, while setItemProgress
 * and setItemFlag touch only entries that already exist. Getters fall back to CacheItem.empty()
 * for unknown uris. State changes reach the listener while the lock is held, and new file paths
 * are made under a fixed folder of external storage.
 */
package com.bravemex.ghostsoundringtones;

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
 * The audio cache's entries keyed by source uri. It travels between the cache service and its
 * saver and loader as a parcel, and is written to its file by write and read back by read; the
 * listener goes with neither. Screens read it from a background task, so every method that touches
 * the entries holds the lock.
 */
public class AudioCacheMap implements CacheConnectionHandle, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    // the entry for from, made when there is none yet
    private CacheItem entry(String from) {
        // Not synchronized itself: the setters call it under the lock, and read and CREATOR call
        // it on a new map that no other thread holds yet.
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown uri gives CacheItem.empty() rather than null, so isCached, getStatus and
        // getPath read its fields without a null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Not under the lock, since it reads no entries; the folder sits under external storage
        // rather than the app's private files.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bravemex.ghostsoundringtones/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String from, int progress) {
        // Unlike the status and path setters, progress for an unknown uri is dropped instead of
        // creating an entry.
        CacheItem item = items.get(from);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public synchronized void setItemStatusAt(String from, int at, CacheItem.CacheState status) {
        // Progress is stored before setItemStatus runs, so a listener told of the new state
        // already finds the matching progress.
        entry(from).progress = at;
        setItemStatus(from, status);
    }

    @Override
    public synchronized void setItemStatus(String from, CacheItem.CacheState status) {
        entry(from).state = status;
        // The listener runs with the lock held, so no other thread can change the entries while it
        // is being told.
        if (listener != null)
            listener.onStatusChange(from, status);
    }

    @Override
    public synchronized void setItemPath(String from, String path) {
        entry(from).path = path;
    }

    @Override
    public synchronized void setItemFlag(String from, boolean cached) {
        // As with progress, an unknown uri is ignored, so the flag sticks only after a status or
        // path setter has made the entry.
        CacheItem item = items.get(from);
        if (item != null)
            item.cached = cached;
    }

    @Override
    public synchronized boolean hasItem(String from) {
        return items.containsKey(from);
    }

    @Override
    public synchronized boolean isCached(String from) {
        return getItem(from).cached;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String from) {
        return getItem(from).state;
    }

    @Override
    public synchronized String getPath(String from) {
        return getItem(from).path;
    }

    /** The file name at the end of the uri's path, or "audio" when it has none. */
    @Override
    public String getItemName(String from) {
        // Example: a uri whose path ends in /sounds/boo.mp3 gives boo.mp3; a null uri or an empty
        // last segment gives the fallback name.
        String name = from != null ? Uri.parse(from).getLastPathSegment() : null;
        return name != null && name.length() > 0 ? name : "audio";
    }

    /** A path in the cache directory no file holds yet; a taken name gets a number in front. */
    @Override
    public String generatePath(String from) {
        String name = getItemName(from), dir = getCacheDirectory();
        File file = new File(dir, name);
        // Example: with boo.mp3 and 1_boo.mp3 already present, the loop tries 2_boo.mp3 next and
        // returns it if no file has that name.
        for (int n = 1; file.exists(); n++)
            file = new File(dir, n + "_" + name);
        return file.getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Same field order as CREATOR reads; a change to one must be matched in the other. The
        // state travels as its enum name and cached as 1 or 0.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * writeUTF rejects a null string, so every entry written must have a path; the order must
     * match read.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The leading count drives the loop, so zero or a negative count gives an empty map. An
        // unknown state name makes valueOf throw IllegalArgumentException, which the loader
        // reports as ERROR.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Mirrors writeToParcel's order; no listener is restored, so a received map notifies
            // no one until setListener is called.
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
