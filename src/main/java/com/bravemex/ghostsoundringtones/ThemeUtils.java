package com.bravemex.ghostsoundringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and picks the control colours for the toolbar.
 */
public class ThemeUtils {
    /** The colour a theme attribute holds, 0 when it holds none. */
    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute points to, 0 when there is none. */
    public static int getThemeResId(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** True when the theme (or theme overlay) is a dark one, read from AppCompat's isLightTheme. */
    public static boolean isDarkTheme(Context c, int themeResId) {
        TypedArray a = c.getTheme().obtainStyledAttributes(themeResId, new int[] { R.attr.isLightTheme });
        boolean light = a.getBoolean(0, true);
        a.recycle();
        return !light;
    }

    /** The colour of an active control: white on a dark toolbar, black on a light one. */
    public static int getTintColor(boolean dark) {
        return dark ? Color.WHITE : Color.BLACK;
    }

    /** The colour of an inactive control: the active colour at half (dark) or 38% (light) opacity. */
    public static int getDimmedTintColor(boolean dark, int activeColor) {
        int alpha = dark ? 0x80 : 0x61;
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
