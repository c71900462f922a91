/*
 * Exercises PlaylistAdapter inside a real RecyclerView laid out at 480 by 800. The tests cover
 * several behaviours: rows show each track's title and description; the current row is activated
 * and shows its state icon only while playing; taps reach the click listener with the row
 * position. The context menu a long press builds depends on whether the row is the current track
 * and on the player state. Each row lookup forces a measure and layout pass first, so changes such
 * as notifyDataSetChanged are bound before any view is read.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Positions handed to the click listener, in the order of the clicks.
     */
    private final List<Integer> clicks = new ArrayList<Integer>();
    /**
     * Positions for which the menu listener was asked to add its entries, in the order the rows
     * were long-pressed.
     */
    private final List<Integer> menuRows = new ArrayList<Integer>();
    private Playlist playlist;
    private RecyclerView list;

    @Before
    public void setUp() {
        playlist = new Playlist();
        // Three tracks with a description, an empty one and a null one, so the rows cover both a
        // shown and a hidden description view.
        playlist.items.add(new AudioItem("ghost_whisper.ogg", "Whisper", "Faint", AudioItem.TrackType.ASSET));
        playlist.items.add(new AudioItem("http://127.0.0.1/moan.mp3", "Moan", "", AudioItem.TrackType.FILE));
        playlist.items.add(new AudioItem("http://127.0.0.1/live", "Live", null, AudioItem.TrackType.STREAM));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.TrackMenuListener() {
            public void onCreateTrackMenu(ContextMenu menu, int position) {
                menuRows.add(position);
                // Adds one entry in group 6 with the row as its item id; menuGroups checks that
                // every entry, this one and the adapter's own, carries that id.
                menu.add(6, position, 0, "info");
            }
        }, playlist, R.layout.audio_list_row_audio165464));
    }

    private View row(int position) {
        // Measuring and laying out binds any pending adapter change before the row is looked up; a
        // row scrolled off screen would come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Group ids of the context menu a long press on the row opens; each item's id is the row. */
    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private View stateIcon(int position) {
        return row(position).findViewById(R.id.track_row_state);
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        // Track 1 is current and playing, so only its row may be activated and show the state
        // icon.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        View first = row(0);
        assertEquals("Whisper", ((TextView) first.findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("Faint", ((TextView) first.findViewById(R.id.track_row_description)).getText().toString());
        assertFalse(first.isActivated());
        assertEquals(View.INVISIBLE, stateIcon(0).getVisibility());
        // The empty description of track 1 hides its description view entirely (GONE), while row 0
        // shows "Faint".
        assertEquals(View.GONE, row(1).findViewById(R.id.track_row_description).getVisibility());
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, stateIcon(1).getVisibility());

        // The screens redraw the rows when the state changes.
        playlist.playerState = AudioService.PlayerState.Stopped;
        list.getAdapter().notifyDataSetChanged();
        // Stopped keeps row 1 current but hides its icon as INVISIBLE, which, unlike GONE, keeps
        // the icon's space in the row.
        assertEquals(View.INVISIBLE, stateIcon(1).getVisibility());

        row(2).performClick();
        assertEquals(Arrays.asList(2), clicks);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Moan", adapter.getItem(1).title);
        // Index 3 is one past the end of three items, and getItem gives null there rather than
        // throwing.
        assertNull(adapter.getItem(3));
        // Setting a null playlist empties the adapter: the count drops to 0 and any position gives
        // null.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }

    @Test
    public void contextMenuOffersTheActionsOfTheRowState() {
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        // Rows that are not current get the listener's group 6 followed by group 14; the current
        // row, while playing, gets 16, 17 and 18 followed by 11, 12, 13 and 19.
        assertEquals(Arrays.asList(6, 14), menuGroups(0));
        assertEquals(Arrays.asList(6, 16, 17, 18, 11, 12, 13, 19), menuGroups(1));
        assertEquals(Arrays.asList(6, 14), menuGroups(2));
        // The menu listener ran once for each long-pressed row, in the order pressed.
        assertEquals(Arrays.asList(0, 1, 2), menuRows);

        // While paused, the current row gets 15 in place of 16 and 17, and keeps 18 and the
        // trailing 11, 12, 13, 19.
        playlist.playerState = AudioService.PlayerState.Paused;
        list.getAdapter().notifyDataSetChanged();
        assertEquals(Arrays.asList(6, 15, 18, 11, 12, 13, 19), menuGroups(1));

        playlist.playerState = AudioService.PlayerState.Preparing;
        list.getAdapter().notifyDataSetChanged();
        // While preparing, the current row gets 14, as the other rows do, followed by the trailing
        // 11, 12, 13, 19 only.
        assertEquals(Arrays.asList(6, 14, 11, 12, 13, 19), menuGroups(1));
    }
}
