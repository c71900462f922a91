/*
 * Glide module that sets the bitmap decode format when Glide is built and registers no extra
 * components.
 */
package com.bravemex.ghostsoundringtones;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Default glide configuration that requests ARGB_8888 bitmaps
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for full 32-bit color bitmaps, but as a preference, not a strict
        // requirement.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
