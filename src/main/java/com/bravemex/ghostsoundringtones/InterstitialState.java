package com.bravemex.ghostsoundringtones;

/**
 * When InterstitialHelperBase runs the action it is given, relative to the interstitial ad.
 */
public final class InterstitialState {
    /** Before the ad is attempted. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is dismissed. */
    public static final int ON_DISMISS = 2;
    /** When the ad is dismissed or fails. */
    public static final int ON_DISMISS_OR_FAILURE = 3;
}
