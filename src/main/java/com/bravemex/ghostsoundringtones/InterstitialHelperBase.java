/*
 * Shows an interstitial through abstract subclass hooks and runs one caller-supplied action at the
 * moment chosen by getState(): before showing, after showing, on dismissal, or on dismissal or
 * failure. showInterstitial stores the action, and runPendingAction runs it once and then clears
 * it. Subclasses report the ad's outcome through onDismissed or onFailed. Separately, static
 * fields shared by all instances hold a broadcast receiver that captures the current item from the
 * next Paused player-state broadcast while awaitingPausedItem is set.
 */
package com.bravemex.ghostsoundringtones;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean pendingCapture;
    boolean enabled = true;
    static boolean awaitingPausedItem;
    static AudioItem currentItem;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract int getState();

    protected void onBeforeShow(Activity activity) {}

    protected abstract boolean shouldShow(Activity activity);

    /**
     * Attempts to show the interstitial and runs the given action at the
     * point selected by the current state.
     */
    public final boolean showInterstitial(Activity activity, Runnable action) {
        // The action is kept on the instance so onDismissed or onFailed can run it later; a new
        // call before it runs replaces it.
        pendingAction = action;

        // In BEFORE_SHOW the action runs and is cleared before tryShow, so the later checks find
        // nothing left to run.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean interstitialShown = tryShow(activity);
        // When nothing was shown, no dismiss or failure callback is waited for, so the action runs
        // now; in AFTER_SHOW it runs right after showing.
        if (!interstitialShown || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return interstitialShown;
    }

    protected final void onDismissed() {
        if (getState() == InterstitialState.ON_DISMISS || getState() == InterstitialState.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onFailed() {
        // Only ON_DISMISS_OR_FAILURE runs the action on failure; with ON_DISMISS, a failed ad
        // leaves the action stored until the next showInterstitial replaces it.
        if (getState() == InterstitialState.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after the run keeps a second callback from running the same action again.
            pendingAction = null;
        }
    }

    static void registerStateReceiver(Context context) {
        // The static null check keeps registration to one receiver however often this is called.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver that this context never registered throws
            // IllegalArgumentException; the reference is cleared either way so a later register
            // starts fresh.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    static public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if ("com.bravemex.ghostsoundringtones.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
                    // valueOf throws IllegalArgumentException for a name matching no PlayerState
                    // constant and NullPointerException when the extra is missing.
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Only the first Paused broadcast after the flag is set stores the
                            // item, because the flag is cleared at once; other states are ignored.
                            if (awaitingPausedItem) {
                                currentItem = intent.getParcelableExtra("com.bravemex.ghostsoundringtones.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                    }
                }
            }
        }
    }
}
