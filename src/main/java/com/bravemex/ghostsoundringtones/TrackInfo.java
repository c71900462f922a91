package com.bravemex.ghostsoundringtones;

/**
 * What a live stream's server reports about it: listeners, bitrate and the song now playing.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** Non-zero while the stream is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one shared instance that stands for "no information"; callers compare by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
