/*
 * Tests when InterstitialHelperBase runs the action given to showInterstitial, relative to the ad.
 * It uses a subclass that logs "show" and "action" in order, with its ready and show results both
 * taken from one flag. It also tests the static state receiver: once awaitingPausedItem is set, it
 * keeps the item of the next Paused broadcast in currentItem and clears the flag. tearDown
 * unregisters the receiver and resets both statics, since they outlive each test.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /** Stands in for an ad network: shows (or fails to show) at once and logs what happens. */
    static class TestInterstitial extends InterstitialHelperBase {
        final List<String> log = new ArrayList<String>();
        /**
         * One of the InterstitialState constants; it selects the point at which the action runs.
         */
        final int state;
        /**
         * Both tryShow's result and isReady follow this one flag.
         */
        final boolean shows;

        TestInterstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        @Override
        protected boolean isReady() {
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean shouldShow(Activity activity) {
            return true;
        }

        boolean show() {
            // A null activity is passed; this subclass's shouldShow and tryShow do not use it.
            return showInterstitial(null, new Runnable() {
                @Override
                public void run() {
                    log.add("action");
                }
            });
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterStateReceiver(app);
        InterstitialHelperBase.awaitingPausedItem = false;
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void theActionRunsAtThePointTheStateSelects() {
        // BEFORE_SHOW logs the action ahead of the show.
        TestInterstitial before = new TestInterstitial(InterstitialState.BEFORE_SHOW, true);
        assertTrue(before.show());
        assertEquals("[action, show]", before.log.toString());

        TestInterstitial after = new TestInterstitial(InterstitialState.AFTER_SHOW, true);
        after.show();
        assertEquals("[show, action]", after.log.toString());

        TestInterstitial dismiss = new TestInterstitial(InterstitialState.ON_DISMISS, true);
        // ON_DISMISS ignores a failure and runs the action on the first dismissal only; the second
        // onDismissed adds nothing.
        dismiss.show();
        dismiss.onFailed();
        assertEquals("[show]", dismiss.log.toString());
        dismiss.onDismissed();
        dismiss.onDismissed();
        assertEquals("[show, action]", dismiss.log.toString());

        TestInterstitial either = new TestInterstitial(InterstitialState.ON_DISMISS_OR_FAILURE, true);
        either.show();
        // ON_DISMISS_OR_FAILURE runs the action on the failure.
        either.onFailed();
        assertEquals("[show, action]", either.log.toString());
    }

    @Test
    public void theActionRunsAtOnceWhenNothingWasShown() {
        TestInterstitial dismiss = new TestInterstitial(InterstitialState.ON_DISMISS, false);
        // When nothing is shown, show returns false and the action runs right after the attempt,
        // even under ON_DISMISS.
        assertFalse(dismiss.show());
        assertEquals("[show, action]", dismiss.log.toString());
    }

    private void sendState(String state, AudioItem item) {
        Intent intent = new Intent(AudioService.BROADCAST_STATE_CHANGED);
        // The category and both extras match what AudioService puts on its state broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioService.EXTRA_STATE, state);
        intent.putExtra(AudioService.EXTRA_CURRENT_ITEM, item);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theReceiverCapturesTheItemOfTheFirstPauseAfterTheFlagIsSet() {
        AudioItem moan = new AudioItem("moan.ogg", "Moan", null, AudioItem.TrackType.ASSET);
        AudioItem wail = new AudioItem("wail.ogg", "Wail", null, AudioItem.TrackType.ASSET);
        InterstitialHelperBase.registerStateReceiver(app);

        sendState("Paused", moan);
        // The flag is not set yet, so this pause is ignored.
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingPausedItem = true;
        sendState("Playing", wail);
        // Only Paused is captured; a Playing broadcast leaves currentItem null even with the flag
        // set.
        assertNull(InterstitialHelperBase.currentItem);
        sendState("Paused", moan);
        sendState("Paused", wail);
        // The first pause after the flag is kept; it clears the flag, so the later pause with wail
        // is ignored.
        assertEquals("moan.ogg", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingPausedItem);
    }
}
