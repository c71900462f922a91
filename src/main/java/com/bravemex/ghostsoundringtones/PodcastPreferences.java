package com.bravemex.ghostsoundringtones;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {
    /** AudioService is the only player, so every screen streams. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
