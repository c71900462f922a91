/*
 * Builds playlists of asset tracks and steps through them with walk, which records the current
 * index after each next or previous, so every expected list is the sequence of indices the player
 * would move through. An index of -1 after a step means play has run past the end.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The play-order rules of Playlist, and AudioItem as it travels in intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        Playlist p = new Playlist();
        for (int i = 0; i < size; i++) {
            p.items.add(new AudioItem("t" + i, null, null, AudioItem.TrackType.ASSET));
        }
        p.repeatMode = repeat;
        return p;
    }

    private static List<Integer> walk(Playlist p, int steps, boolean forward) {
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++) {
            if (forward) {
                // A MANUAL advance; the tests call next with COMPLETION directly where the repeat
                // modes treat the two differently.
                p.next(Playlist.AdvanceType.MANUAL);
            } else {
                p.previous();
            }
            seen.add(p.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void nextAndPreviousHonourTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // From a new playlist the first next gives 0, and OFF then runs 0, 1, 2 and gives -1 past
        // the last track.
        assertEquals(Arrays.asList(0, 1, 2, -1), walk(off, 4, true));
        off.setCurrentIndex(0);
        // previous at index 0 stays at 0 rather than going to -1 or wrapping.
        assertEquals(Arrays.asList(0), walk(off, 1, false));

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats track 1 only on completion; manual steps still move on to 2 and then
        // end with -1.
        one.next(Playlist.AdvanceType.COMPLETION);
        assertEquals(1, one.getCurrentIndex());
        assertEquals(Arrays.asList(2, -1), walk(one, 2, true));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS moves on after completion and wraps both ways: next from 2 gives 0, and
        // previous from 1 gives 0 and then 2.
        all.next(Playlist.AdvanceType.COMPLETION);
        assertEquals(2, all.getCurrentIndex());
        assertEquals(Arrays.asList(0, 1), walk(all, 2, true));
        assertEquals(Arrays.asList(0, 2), walk(all, 2, false));
    }

    @Test
    public void shuffleGivesANewPlayOrderThatIsFollowedOnlyWhileShuffling() {
        Playlist p = playlist(20, Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        // Shuffling with index 7 current: the next 19 steps give 19 different indices, none of
        // them 7, and with repeat OFF the 20th step gives -1.
        p.shuffle();
        List<Integer> order = walk(p, 19, true);
        assertEquals(19, new HashSet<Integer>(order).size());
        assertEquals(-1, (int) walk(p, 1, true).get(0));
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 8; i < 27; i++) {
            sequential.add(i % 20);
        }
        assertFalse(order.contains(7));
        // The order must differ from the plain run 8, 9, ... 19, 0, ... 6, and shuffling must
        // leave the stored items t0 to t19 in place.
        assertNotEquals(sequential, order);
        for (int i = 0; i < 20; i++) {
            assertEquals("t" + i, p.getItem(i).uri);
        }

        // previous follows the shuffled order backwards, so from its 11th entry it returns to the
        // 10th.
        p.setCurrentIndex(order.get(10));
        assertEquals(order.get(9), walk(p, 1, false).get(0));
        // In SEQUENTIAL mode the shuffled order is ignored, and next from 5 gives 6.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(5);
        assertEquals(6, (int) walk(p, 1, true).get(0));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://stream.example/s", "Title", "Description", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, since writing leaves the position at the end of the
        // data.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList("http://stream.example/s", "Title", "Description", "Artist", "Album"),
                Arrays.asList(back.uri, back.title, back.description, back.artist, back.album));
        // A year that was never set comes back null, and the type comes back as the same enum
        // constant.
        assertNull(back.year);
        assertSame(AudioItem.TrackType.STREAM, back.type);
    }
}
