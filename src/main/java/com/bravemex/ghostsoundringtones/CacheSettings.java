package com.bravemex.ghostsoundringtones;

import android.os.Environment;

/**
 * The app's cache settings. The switches are fixed for this app.
 */
public class CacheSettings {

    /** External storage is mounted and can be written. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached flags are kept only while their file is still on disk. */
    public static boolean isFileCheckEnabled() {
        return true;
    }

    /**
     * Items left QUEUED are not downloaded again by the screens; a download starts only when the
     * user asks for it.
     */
    public static boolean isAutoQueueEnabled() {
        return false;
    }
}
