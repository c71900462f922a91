/*
 * Declares the cache operations a screen uses: reading and setting a track's state, download
 * progress, file path and cached flag, and naming or building its file path, with one listener for
 * state changes.
 */
package com.bravemex.ghostsoundringtones;

/**
 * What a screen may ask of the audio cache, keyed by each track's source uri.
 */
public interface CacheConnectionHandle {

    interface CacheListener {
        /**
         * Gets the source uri of the track whose state changed, and its new state.
         */
        void onStatusChange(String from, CacheItem.CacheState status);
    }

    CacheItem getItem(String from);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemProgress(String from, int progress);

    void setItemStatusAt(String from, int at, CacheItem.CacheState status);

    void setItemStatus(String from, CacheItem.CacheState status);

    void setItemPath(String from, String path);

    void setItemFlag(String from, boolean cached);

    boolean hasItem(String from);

    boolean isCached(String from);

    CacheItem.CacheState getStatus(String from);

    String getPath(String from);

    String getItemName(String from);

    String generatePath(String from);
}
