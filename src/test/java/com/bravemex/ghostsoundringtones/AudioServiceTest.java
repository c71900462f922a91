/*
 * Exercises AudioService under Robolectric, with ShadowMediaPlayer giving each source a duration
 * and a prepare delay. setUp registers the cache service's binder for the bind AudioService makes
 * while it is created, takes the service object from its own binder, and hands it a three-item
 * asset playlist. Commands go through send, which starts the service with an action intent and
 * drains the main looper. The assertions read the service's getters, the playlist object and the
 * broadcasts recorded on the application. idleFor advances virtual time to reach track ends,
 * prepare completions, scheduled errors and position updates.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every asset reports this length in ms with no prepare delay, so finishTrack, which advances
     * exactly LENGTH ms, plays a track to its end.
     */
    private static final int LENGTH = 5000;
    private static final String STREAM_URL = "http://radio.invalid/live";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Any asset opens as a track of LENGTH ms; the stream takes 300 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
        // Registers a length of 600000 ms and a 300 ms prepare delay for the stream URL, so
        // aRemoteItemStreams can see it still in Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new MediaInfo(600000, 300));
        // The player binds the cache service as it is made.
        Intent cache = new Intent(app, AudioCacheService.class);
        // The binder is registered for the cache intent, so AudioService's bindService call gets a
        // connected AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        Intent bind = new Intent("com.bravemex.ghostsoundringtones.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        LocalServiceBinder<?> binder = (LocalServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
        // The platform's own assets stand in for the tracks, in place of the app's sounds.
        playlist = new Playlist();
        playlist.folder = "images";
        playlist.items.add(new AudioItem("android-logo-mask.png", "Moan", null, AudioItem.TrackType.ASSET));
        playlist.items.add(new AudioItem("android-logo-shine.png", "Wail", null, AudioItem.TrackType.ASSET));
        playlist.items.add(new AudioItem("clock_font.png", "Knock", null, AudioItem.TrackType.ASSET));
        // The service updates this same object: the tests read playerState and the current index
        // from it after each command.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, for commands that act on the current track.
        if (index >= 0) {
            intent.putExtra("com.bravemex.ghostsoundringtones.extra.TRACK_INDEX", index);
        }
        // startCommand delivers the intent; the idle that follows runs what the service posted to
        // the main looper, such as prepare callbacks and broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals("com.bravemex.ghostsoundringtones.broadcast." + action)) {
                found.add(i);
            }
        }
        return found;
    }

    private String lastState() {
        List<Intent> states = broadcasts("STATE_CHANGED");
        // The state text of the most recent STATE_CHANGED broadcast; this fails if none has been
        // sent.
        return states.get(states.size() - 1).getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE");
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    @Test
    public void playsAnAssetItemOfTheHandedOverPlaylist() {
        // A start position of 1500 ms: after 2000 more ms of play, the last POSITION_CHANGED
        // reports 1500 + 2000 = 3500.
        service.startPosition = 1500;
        send(service.getPlayAction(), 1);

        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // The index of the text broadcast is compared with the first state broadcast, so the
        // now-playing text must be sent before Preparing.
        int text = all.indexOf(broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0));
        List<Intent> states = broadcasts("STATE_CHANGED");
        assertEquals("Preparing", states.get(0).getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra("com.bravemex.ghostsoundringtones.extra.STATE"));
        assertTrue(text < all.indexOf(states.get(0)));
        assertEquals("Wail", all.get(text).getStringExtra("com.bravemex.ghostsoundringtones.extra.NOW_PLAYING_TEXT"));
        for (Intent state : states) {
            // Each state broadcast carries CATEGORY_DEFAULT and the current item.
            assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
            AudioItem item = state.getParcelableExtra("com.bravemex.ghostsoundringtones.extra.CURRENT_ITEM");
            assertEquals("android-logo-shine.png", item.uri);
        }
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        assertEquals("Wail", service.getNowPlayingText());
        // The duration is LENGTH, taken from the media info provider.
        assertEquals(LENGTH, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        List<Intent> positions = broadcasts("POSITION_CHANGED");
        Intent position = positions.get(positions.size() - 1);
        assertEquals(3500, position.getIntExtra("com.bravemex.ghostsoundringtones.extra.SEEK_POSITION", -1));
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        int statesBefore = broadcasts("STATE_CHANGED").size();

        // PLAY on the paused item resumes it without preparing it again.
        send(service.getPlayAction(), 0);
        // Resuming adds exactly one state broadcast and no second Preparing, which shows the
        // paused player is reused.
        assertTrue(service.isPlaying());
        assertEquals(statesBefore + 1, broadcasts("STATE_CHANGED").size());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // The index is 0 after a stop here, whereas running off the end of the list in
        // completionFollowsTheRepeatMode leaves it at -1.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Wail", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals("Moan", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
        // Three TRACK_CHANGED broadcasts: the first play, then next, then previous.
        assertEquals(3, broadcasts("TRACK_CHANGED").size());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Under the default repeat mode, finishing the last item stops playback and sets the index
        // to -1.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last item, index 2, back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("Moan", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int tracks = broadcasts("TRACK_CHANGED").size();
        // Under ONE_TRACK the same item starts again with state Playing and no new TRACK_CHANGED.
        finishTrack();
        assertEquals("Moan", service.getCurrentItem().title);
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(tracks, broadcasts("TRACK_CHANGED").size());
    }

    @Test
    public void aRemoteItemStreams() {
        playlist.items.add(new AudioItem(STREAM_URL, "Haunted radio", null, AudioItem.TrackType.STREAM));
        send(service.getPlayAction(), 3);
        // The stream needs 300 ms to prepare, so it stays in Preparing and its duration reads -1
        // until that time passes.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aBadSourceEndsStoppedWithAnError() {
        // An asset that is not there, and a stream whose player reports an error while playing.
        playlist.items.add(new AudioItem("missing.ogg", "Nothing", null, AudioItem.TrackType.ASSET));
        MediaInfo failing = new MediaInfo(600000, 0);
        // Schedules an error 1000 ms into playback; the two codes are passed as they stand.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.invalid/broken"), failing);
        playlist.items.add(new AudioItem("http://radio.invalid/broken", "Broken", null, AudioItem.TrackType.STREAM));

        // The missing asset fails at once: the state ends Stopped and the ERROR message is
        // player_error formatted with the item's title.
        send(service.getPlayAction(), 3);
        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.player_error, "Nothing"),
                broadcasts("ERROR").get(0).getStringExtra("com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE"));

        send(service.getPlayAction(), 4);
        assertTrue(service.isPlaying());
        // The stream plays until the error 1000 ms in, then ends stopped with no current item and
        // a second ERROR broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(2, broadcasts("ERROR").size());
    }
}
