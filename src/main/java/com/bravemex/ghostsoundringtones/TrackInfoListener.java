package com.bravemex.ghostsoundringtones;

/**
 * Receives the tags of a sound file; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackMetadata metadata);
}
