package com.bravemex.ghostsoundringtones;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Default glide configuration that requests ARGB_8888 bitmaps
public class GlideConfiguration implements GlideModule {
    /**
     * Glide calls this hook while building its instance, so the format applies to every load.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
