package com.bravemex.ghostsoundringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service: it shows no ads. The screens and InterstitialHelperBase call it
 * where the ad service would show a banner or learn that an interstitial is over.
 */
public class AdManager {
    /** Leaves the banner's layout empty. */
    public static void loadBanner(Activity a, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onInterstitialFinished() {
    }
}
