package com.bravemex.ghostsoundringtones;

/**
 * Artist, album and year read from a sound file's tags; a field is null when the file has no such tag.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
