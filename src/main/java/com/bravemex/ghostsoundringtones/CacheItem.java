package com.bravemex.ghostsoundringtones;

/**
 * The cache's record of one remote track: its state, whether its file is on disk, where, and the
 * stored play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file at path holds the downloaded track. */
    public boolean cached;
    String path = "";
    int progress;

    /** The one shared item answered for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
