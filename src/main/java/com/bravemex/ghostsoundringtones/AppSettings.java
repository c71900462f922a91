package com.bravemex.ghostsoundringtones;

import android.content.Context;

/**
 * The app-wide settings the screens read.
 */
public class AppSettings {
    /** The theme the app runs in. */
    public static int getThemeId(Context c) {
        return c.getApplicationInfo().theme;
    }

    /** The app's name; every theme shows the same one. */
    public static String getAppName(Context c, int themeId) {
        return c.getString(R.string.app_name);
    }
}
