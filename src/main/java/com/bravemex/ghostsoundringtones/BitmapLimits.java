package com.bravemex.ghostsoundringtones;

/**
 * The largest bitmap size the hardware canvas accepts, as recorded by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
    public static int maxWidth;
    public static int maxHeight;
}
