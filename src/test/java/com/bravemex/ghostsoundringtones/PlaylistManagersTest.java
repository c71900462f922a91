/*
 * Runs one shared set of tests against each of five playlist manager IntentServices. Each manager
 * is made by its parameter factory, created once through Robolectric's ServiceController, and then
 * started with intents whose actions are built from the manager's name. A local HttpServer on a
 * free port serves an M3U playlist, a PLS playlist, and a slow M3U that blocks until it is
 * released; every other path gets a 404. Expansion is therefore tested against real fetches and
 * can be cancelled mid-fetch. Every test drives the manager with run and then checks the last
 * broadcast and the status read back from preferences; the static current playlist is read and set
 * by reflection on the manager class.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The five playlist managers' jobs, each started with intents as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix of every extra key; unlike the actions built in intent, it is the same for all five
     * managers.
     */
    private static final String EXTRA = "com.bravemex.ghostsoundringtones.PlaylistManager.extra.";
    /**
     * An extended M3U with one titled entry, a blank line and the relative entry "two". The
     * expansion test expects "two" to be resolved against the playlist's own address and to take
     * the playlist row's title.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://stream.example/one\n\ntwo\n";
    /**
     * A PLS with two entries, the first titled and the second not; the expansion test expects the
     * untitled one to take its row's title, Radio B.
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://stream.example/p1\n"
            + "Title1=Pls One\nFile2=http://stream.example/p2\nLength2=-1\nVersion=2\n";
    /** The track arrays that the managers' resources hand out for the ids 1 to 4 (files, titles, descriptions, types). */
    private static String[][] arrays;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the test name, the name of the static status getter, which is readStatus
        // or getStatus depending on the manager, and a factory for an anonymous subclass whose
        // resources serve the test's arrays.
        return Arrays.asList(new Object[][] {
            {"Audio165461", "readStatus", (Supplier<IntentService>) () -> new Audio165461_PlaylistManager() {
                @Override public Resources getResources() { return withArrays(super.getResources()); } }},
            {"Audio165464", "getStatus", (Supplier<IntentService>) () -> new Audio165464_PlaylistManager() {
                @Override public Resources getResources() { return withArrays(super.getResources()); } }},
            {"Audio165469", "readStatus", (Supplier<IntentService>) () -> new Audio165469_PlaylistManager() {
                @Override public Resources getResources() { return withArrays(super.getResources()); } }},
            {"Audio165471", "readStatus", (Supplier<IntentService>) () -> new Audio165471_PlaylistManager() {
                @Override public Resources getResources() { return withArrays(super.getResources()); } }},
            {"Audio165473", "getStatus", (Supplier<IntentService>) () -> new Audio165473_PlaylistManager() {
                @Override public Resources getResources() { return withArrays(super.getResources()); } }},
        });
    }

    @SuppressWarnings("deprecation")
    static Resources withArrays(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // arrays is static and keeps whatever the last test put there, so every test that
                // expands a playlist with tracks sets it first.
                return arrays[id - 1];
            }
        };
    }

    private final String name;
    private final String statusMethod;
    private final Supplier<IntentService> factory;
    private IntentService manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Together with the two latches below, this sequences the slow fetch. slowRequested opens when
     * the server sees the slow playlist request, and release lets the handler go on. slowAnswered
     * opens only after that, so a count still at 1 shows the server never finished answering.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowAnswered = new CountDownLatch(1);
    private ServiceController<IntentService> controller;
    private HttpServer server;
    private String base;
    /**
     * Raised before each start, so every start command gets a new id.
     */
    private int startId;

    public PlaylistManagersTest(String name, String statusMethod, Supplier<IntentService> factory) {
        this.name = name;
        this.statusMethod = statusMethod;
        this.factory = factory;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 binds a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.m3u")) {
                slowRequested.countDown();
                try {
                    // Waits at most 10 seconds, so a handler that is never released still ends;
                    // tearDown releases it in any case.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                slowAnswered.countDown();
            }
            byte[] body = (path.equals("/list.m3u") ? M3U : path.equals("/list.pls") ? PLS : "").getBytes("UTF-8");
            // An empty body means a 404 with no body (length -1), so any unknown path, and the
            // slow playlist once released, fails its fetch.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = factory.get();
        // Only created here; every command is started later with its own intent and start id.
        controller = ServiceController.of(manager, null).create();
        // The current playlist is static in the manager class, so it is cleared before and after
        // every test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        // Frees a server thread still blocked on the slow playlist before the server is stopped.
        release.countDown();
        server.stop(0);
        setCurrent(null);
    }

    @Test
    public void loadOfFreshSavedFileSetsCurrentPlaylist() {
        Playlist saved = playlist("saved");
        AudioItem item = new AudioItem("http://stream.example/s", "Title", "Description", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        saved.items.add(item);
        saved.items.add(new AudioItem("ghost.ogg", null, null, AudioItem.TrackType.ASSET));
        // SAVE writes the current playlist; clearing it afterwards leaves the file as the only
        // source for the LOAD that follows.
        setCurrent(saved);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        setCurrent(null);

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = current();
        // describe covers the playlist's fields and each track's type, address, title and
        // description. Artist, album and year are compared separately, and a null title must come
        // back as null, not as text.
        assertEquals(describe(saved), describe(loaded));
        AudioItem back = loaded.getItem(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(back.artist, back.album, back.year));
        assertNull(loaded.getItem(1).title);
    }

    @Test
    public void expandReplacesRemotePlaylistsByTheirEntriesAndSaves() {
        // Row 0 is an asset that expansion keeps as it is; rows 1 and 2 are remote playlists
        // served by the local server.
        arrays = new String[][] {{"ghost.ogg", base + "/list.m3u", base + "/list.pls"}, {"Ghost", "Radio A", "Radio B"},
                {"d0", "d1", "d2"}, {"asset", "playlist", "playlist"}};
        setCurrent(playlist("compact"));
        run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The expanded broadcast is the second to last, because SAVE_AFTER_EXPANDING sends the
        // saved broadcast after it.
        Intent expanded = sent.get(sent.size() - 2);
        assertTrue(expanded.getAction().endsWith(".broadcast.PLAYLIST_EXPANDED"));
        assertEquals("compact", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        Playlist p = current();
        // Each remote playlist row is replaced in place by its entries as STREAM tracks. Every
        // entry takes the row's description, and an untitled entry also takes the row's title. The
        // playlist's own fields are unchanged.
        assertEquals("compact Name MANUAL SHUFFLE ONE_TRACK Owner\n"
                + "ASSET ghost.ogg Ghost d0\n"
                + "STREAM http://stream.example/one Station One d1\n"
                + "STREAM " + base + "/two Radio A d1\n"
                + "STREAM http://stream.example/p1 Pls One d2\n"
                + "STREAM http://stream.example/p2 Radio B d2\n", describe(p));
    }

    @Test
    public void staleAndFutureFilesAreNotLoadedUnlessTheAgeCheckIsOff() throws Exception {
        setCurrent(playlist("saved"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        setCurrent(null);
        // A timestamp 25 hours old and one 1 hour in the future are both refused as STALE under
        // the default age check.
        for (long age : new long[] {25 * 3600 * 1000L, -3600 * 1000L}) {
            // Reads the whole saved file as one token, since "\\A" never matches inside the text,
            // so that only its timestamp can be rewritten.
            JSONObject json = new JSONObject(new Scanner(app.openFileInput("list.json"), "UTF-8").useDelimiter("\\A").next());
            write("list.json", json.put("timestamp", System.currentTimeMillis() - age).toString());
            run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
            assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            assertNull(current());
        }
        // A maximum age of 0 turns the check off, so the same file now loads as FRESH.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("saved", current().id);
    }

    @Test
    public void missingUnreadableOrUnnamedFileIsNotLoaded() throws IOException {
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // Truncated JSON gives ERROR_LOADING, whereas a missing file gave NOT_FOUND.
        write("bad.json", "{\"timestamp\": 1, \"items\": ");
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // An empty file name is reported with an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);
        assertNull(current());
    }

    @Test
    public void saveWithoutPlaylistAndFailedExpansionsAreErrors() {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath("list.json").exists());
        // Expanding with no current playlist fails with ERROR_EXPANDING, the same status as a
        // failed fetch below.
        run(expandIntent());
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        arrays = new String[][] {{base + "/gone.m3u"}, {"Gone"}, {""}, {"playlist"}};
        Playlist compact = playlist("compact");
        setCurrent(compact);
        run(expandIntent());
        // The 404 for gone.m3u fails the expansion; the error names the playlist, and the very
        // same playlist object stays current.
        assertEquals("compact", assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(compact, current());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsRemotePlaylist() throws InterruptedException {
        arrays = new String[][] {{base + "/slow.m3u"}, {"Slow"}, {""}, {"playlist"}};
        Playlist compact = playlist("compact");
        setCurrent(compact);
        // Started without idling the worker; the test instead waits until the server has seen the
        // request, which shows the expansion is blocked in its fetch.
        controller.withIntent(expandIntent()).startCommand(0, ++startId);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());

        run(intent("CANCEL"));
        // A count still at 1 means the server never finished answering, so the cancel ended the
        // expansion without waiting for the fetch.
        assertEquals("the fetch was broken off", 1, slowAnswered.getCount());
        assertEquals("compact", assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(compact, current());
    }

    private static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.name = "Name";
        p.playMode = Playlist.PlayMode.MANUAL;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.ownerClassName = "Owner";
        return p;
    }

    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + " " + p.name + " " + p.playMode + " " + p.shuffleMode + " "
                + p.repeatMode + " " + p.ownerClassName + "\n");
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append(item.type + " " + item.uri + " " + item.title + " " + item.description + "\n");
        }
        return s.toString();
    }

    private Intent intent(String action) {
        // The action carries the manager's name, and the component is the superclass, the manager
        // class itself, rather than the anonymous subclass.
        return new Intent("com.bravemex.ghostsoundringtones." + name + ".PlaylistManager.action." + action, null, app,
                manager.getClass().getSuperclass());
    }

    private Intent expandIntent() {
        // The ids 1 to 4 are the ones withArrays maps to arrays[0] to arrays[3].
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
    }

    /** Starts the manager with the intent and waits until its worker thread has handled it. */
    private void run(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Reads the IntentService's private worker looper by reflection; idling it handles the
        // intents queued there before run returns.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).idle();
    }

    /** The last broadcast is the given one and the status read back from the preferences is as given. */
    private Intent assertBroadcast(String what, PlaylistStatus status) {
        List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
        Intent last = sent.get(sent.size() - 1);
        // Compares only the part of the action after its last dot.
        assertEquals(what, last.getAction().substring(last.getAction().lastIndexOf('.') + 1));
        // Some broadcasts carry no status extra; the status stored in preferences is checked in
        // every case.
        if (last.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status, status());
        return last;
    }

    private PlaylistStatus status() {
        // The getter's name comes from the parameters, because the managers name it differently.
        return ReflectionHelpers.callStaticMethod(manager.getClass().getSuperclass(), statusMethod,
                ClassParameter.from(ContextWrapper.class, app));
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager.getClass().getSuperclass(), "getCurrentPlaylist");
    }

    private void setCurrent(Playlist p) {
        ReflectionHelpers.callStaticMethod(manager.getClass().getSuperclass(), "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, p));
    }

    private void write(String filename, String text) throws IOException {
        // Mode 0 is the private mode, which replaces any file of that name.
        FileOutputStream out = app.openFileOutput(filename, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
