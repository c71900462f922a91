/*
 * Checks BlinkController's timing on the main looper: the callback runs once as soon as it starts,
 * then every 500 ms; repeated start or stop calls add nothing, and a start after a stop begins
 * ticking again.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    private int ticks;

    @Test
    public void ticksEveryHalfSecondUntilStopped() {
        BlinkController blink = new BlinkController(new Runnable() {
            public void run() {
                ticks++;
            }
        });
        blink.start();
        blink.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 1000 ms adds ticks at 500 and 1000 ms, so the first tick plus two gives 3.
        assertEquals(3, ticks);
        blink.stop();
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks);
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, ticks);
    }
}
