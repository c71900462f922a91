/*
 * Checks that the layout copies the maximum bitmap size of a hardware-accelerated canvas into the
 * static BitmapLimits fields on its first draw, and that it leaves them alone for a software
 * canvas. In both cases the layout must turn drawing off afterwards, so willNotDraw becomes true.
 * setUp zeroes the shared static limits before each test, because they outlive any one layout.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {
    private MaxTextureSizeLinearLayout layout;

    @Before
    public void setUp() {
        // The limits are static and shared by every test, so they start at 0 here; the
        // software-canvas test relies on that 0 to show nothing was written.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void hardwareCanvasLimitsAreRecordedOnFirstDraw() {
        assertFalse(layout.willNotDraw());
        // This anonymous Canvas reports hardware acceleration and a 4096 by 2048 limit by
        // overriding only the three queries the layout reads.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void softwareCanvasLeavesLimitsAlone() {
        // A canvas backed by a 10 by 10 bitmap is not hardware-accelerated, so the limits keep the
        // 0 from setUp, yet drawing is still switched off.
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, BitmapLimits.maxWidth);
        assertEquals(0, BitmapLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
