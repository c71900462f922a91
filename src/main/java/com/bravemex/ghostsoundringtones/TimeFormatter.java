package com.bravemex.ghostsoundringtones;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time displays.
 */
public class TimeFormatter {
    /** Milliseconds as "m:ss"; the minutes are not wrapped into hours. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
