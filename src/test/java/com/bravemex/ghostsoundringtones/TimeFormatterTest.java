/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and two-digit seconds, dropping
 * partial seconds (59999 gives 0:59) and keeping minutes past sixty (3725000 gives 62:05).
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
