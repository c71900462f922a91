/*
 * Opens each of four screens, chosen by class name, with a launcher intent. A ServiceRunner binds
 * and runs the cache and player services for it, and the tests act as a user would: taps,
 * long-press context menus, the options menu, dialogs and permission results. Playback length,
 * metadata tags, async tasks and storage state are fixed through Robolectric shadows. A local
 * HttpServer serves sound files, a missing file, a slow file that stalls mid-body, and a status
 * page whose body a test sets. Most actions end with services.run(), so that service work and the
 * resulting screen updates are done before the asserts.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of every screen, each opened from the launcher with the app's services running (see
 * ServiceRunner). The screens share their layouts, menus, strings and broadcasts; each has its own
 * title and track arrays, named after it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Package prefix used to build class names, actions and preference file names.
     */
    private static final String APP = "com.bravemex.ghostsoundringtones.";
    /** Every asset sound plays for this long, in ms. */
    private static final int LENGTH = 5000;
    /**
     * The body served for every sound path; downloads are compared with it byte for byte, and the
     * slow file sends only its first 4 bytes before it stalls.
     */
    private static final byte[] SOUND = {'O', 'g', 'g', 'S', 0, 2, 4, 6, 8};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each parameter is a screen's class name, from which its resources, its actions and its
        // playlist manager class are found.
        return Arrays.asList(new Object[][] {{"Audio165464"}, {"Audio165469"}, {"Audio165471"}, {"Audio165473"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binds and runs the app's services for the screen; the tests read the live service objects
     * from it with get.
     */
    private final ServiceRunner services = new ServiceRunner();
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;
    private String[] titles;
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread reads what the test thread writes.
     */
    private volatile String statusPage = "";
    /**
     * Counts fetches of the status page, so a test can show when the page was not asked for again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * slowStarted opens once the slow file has sent its first bytes; slowRelease lets it send the
     * rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 5000 ms duration, which the screen shows as 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
        // The screens' lookups run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any asset sound has these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset file descriptor maps to the source named "asset", so these tags apply to
        // each asset track of every screen.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ghosts");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1888");
        // Storage starts mounted; the permission test removes it to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // missing.ogg gets a 404 with no body, for the failed-download test.
            if (path.equals("/missing.ogg")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Only 7.html serves the status page and is counted; every other path gets SOUND.
            byte[] body = path.equals("/7.html") ? statusPage.getBytes("UTF-8") : SOUND;
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
            }
            // Paths ending in .ogg are sent as audio, all others as HTML.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            if (path.equals("/slow.ogg")) {
                // The slow file stops after 4 bytes until it is released, or for up to 10 seconds,
                // so a download can be seen in progress and then cancelled.
                exchange.getResponseBody().write(body, 0, 4);
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseBody().write(body, 4, body.length - 4);
            } else {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The cache first: the player binds it as it is made.
        services.bindable(AudioCacheService.class, (String) null).bindable(AudioService.class, APP + "audio.action.START");
        // The titles come from the screen's own array, whose name has the class name as its
        // prefix.
        titles = app.getResources().getStringArray(res("array", "_track_titles"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, APP + name);
        // setup takes the activity through create, start and resume, and services.run then handles
        // what the screen asked of the services before any test looks.
        controller = Robolectric.buildActivity(Class.forName(APP + name).asSubclass(AppCompatActivity.class), launch)
                .setup();
        screen = controller.get();
        services.run();
    }

    @After
    public void tearDown() {
        // Frees a server thread held by the slow file before the server stops; DataSource.reset
        // drops the descriptor mapping set in setUp.
        slowRelease.countDown();
        services.stop();
        server.stop(0);
        DataSource.reset();
    }

    private int res(String type, String suffix) {
        // Finds the resources named after the screen, for example "Audio165464_track_titles" for
        // the suffix "_track_titles".
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Every user action is followed by services.run, so the services handle what it started before
     * anything is asserted.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        services.run();
    }

    /** Long-presses a row and picks an entry of its context menu, as the user does. */
    private void choose(int row, int entry) {
        // The long press must be handled; the screen shows the row's context menu as an
        // AlertDialog list, and the entry is found by its title text.
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(app.getString(entry))) {
                entries.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry had the wanted title.
        fail("no " + app.getString(entry) + " in the menu of row " + row);
    }

    /** The options menu as it is when it opens. */
    private Menu options() {
        // A fresh menu is passed through both create and prepare, so its checked items show the
        // screen's current modes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        // Clicks the item through the shadow, as the options menu would, without opening the menu.
        shadowOf(screen).clickMenuItem(id);
        services.run();
    }

    /** Presses a button of the dialog in front (android.R.id.button1: the positive one). */
    private void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the track info dialog. Android prepares a screen's dialog each time it is shown, but
     * Robolectric's showDialog only when it makes it, so the closed one is dropped.
     */
    private void closeTrackInfo() {
        press(android.R.id.button1);
        screen.removeDialog(2);
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Gives null for a view that is not visible, so a test can assert that a field is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Hands the screen a playlist as its playlist manager does after loading one. */
    private void load(AudioItem... items) {
        Playlist p = new Playlist();
        // The new playlist takes the id of the playlist the player holds.
        p.id = player().getPlaylist().id;
        p.items.addAll(Arrays.asList(items));
        try {
            ReflectionHelpers.callStaticMethod(Class.forName(APP + name + "_PlaylistManager"), "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, p));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        app.sendBroadcast(new Intent(APP + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        services.run();
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        String title = screen.getSupportActionBar().getTitle().toString();
        assertEquals(app.getString(res("string", "_activity_title")), title);
        System.out.println(name + ": " + title);
        RecyclerView.Adapter adapter = list().getAdapter();
        String[] descriptions = app.getResources().getStringArray(res("array", "_track_descriptions"));
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // A view holder is created and bound for each position, so rows that are off screen
            // are checked too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list(), adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            String shown = ((TextView) row.itemView.findViewById(R.id.track_row_title)).getText().toString();
            String description = ((TextView) row.itemView.findViewById(R.id.track_row_description)).getText().toString();
            assertEquals(titles[i], shown);
            assertEquals(descriptions[i], description);
            System.out.println("  " + (i + 1) + ". " + shown + " - " + description);
        }
        // The player service was bound and holds the screen's list.
        assertEquals(titles.length, player().getPlaylist().size());
        assertEquals(titles[0], player().getPlaylist().getItem(0).title);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tap(1);
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // A track just started shows 0:00 of 0:05, the LENGTH set in setUp.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The playing row shows its state icon.
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void elapsedTimeStaysVisibleWhilePlaying() {
        tap(1);
        for (int i = 0; i < 4; i++) {
            // Four steps of 300 ms, 1.2 s in all; the elapsed time must be visible at every check
            // while playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }
    }

    @Test
    public void playerButtonsDriveThePlayer() {
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // next from a paused track starts the second track playing.
        click(R.id.next);
        assertTrue(player().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], player().getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));
        // Stop is an options menu entry, not a button, and it resets the shown time to 0:00.
        option(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(LENGTH, bar.getMax());
        // Calling the listener with fromUser true acts as a user drag to 3000 ms, which the screen
        // shows as 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        // The clock also moves a little as the screen draws.
        shadowOf(Looper.getMainLooper()).idle();
        // Allows 500 ms of slack because playback moves on while the looper idles.
        assertTrue(Math.abs(player().getPosition() - 3000) < 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After another second of playback the bar has followed the player to about 4000 ms, and
        // the time text matches the bar.
        assertTrue(Math.abs(bar.getProgress() - 4000) < 500);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesAndBothAreKept() {
        // The preferences file in which both modes are kept.
        String prefs = APP + "AudioActivity";
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The tint while shuffle is off; turning shuffle on must change it, and turning it off
        // must restore it.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences(prefs, 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertNotEquals(offTint, shuffle.getColorFilter());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, shuffle.getColorFilter());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());

        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
            app.getString(R.string.repeat_is_off)};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] entries = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each click moves repeat one step through values(), picked by (i + 1) % 3: i = 0 gives
        // the second constant and i = 2 wraps back to the first. The last two steps share one
        // icon.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(mode.name(), app.getSharedPreferences(prefs, 0).getString("REPEAT_MODE", null));
            assertEquals(mode, player().getRepeatMode());
            assertTrue(options().findItem(entries[i]).isChecked());
        }

        // The options submenus set the modes too, without a toast.
        int toastCount = ShadowToast.shownToastCount();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(toastCount, ShadowToast.shownToastCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // A screen opened later starts with the kept modes.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup();
        screen = controller.get();
        services.run();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        choose(2, R.string.audio_context_menu_track_info);
        services.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles[2], dialogText(R.id.title_text));
        assertEquals("The Ghosts", dialogText(R.id.artist_text));
        assertEquals("Night Sounds", dialogText(R.id.album_text));
        assertEquals("1888", dialogText(R.id.year_text));
        // An asset track has no stream status, so that field is hidden.
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void anAssetLookupResumesAfterRecreationWhileThePlaylistManagerIsLoading() {
        List<Runnable> tasks = new ArrayList<Runnable>();
        // From here on async tasks queue instead of running, so the lookup is still pending when
        // the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        choose(2, R.string.audio_context_menu_track_info);
        // The manager is busy, so the recreated screen waits for its broadcast for a playlist.
        app.getSharedPreferences(APP + name + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        // Android's part, as in the test below: the saved progress dialog (id 3) is shown again.
        screen.showDialog(3);
        // Running the last queued task, the lookup, after recreation must fill the dialog of the
        // new screen.
        tasks.get(tasks.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles[2], dialogText(R.id.title_text));
        assertEquals("The Ghosts", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndRemembersABadStatusPage() {
        load(new AudioItem(base + "/live", "Haunted Radio", "Live from the crypt", AudioItem.TrackType.STREAM));
        // From this comma list the dialog shows 128 as the bitrate, the 5 and the 4 as its
        // listener counts, and the last field as the song.
        statusPage = "<html><body>5,1,10,100,4,128,Ghost - Moan</body></html>";
        choose(0, R.string.audio_context_menu_track_info);
        services.run();
        String eol = System.getProperty("line.separator");
        // The song is shown after the track title, separated by a blank line.
        assertEquals("Haunted Radio" + eol + eol + "Ghost - Moan", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        closeTrackInfo();

        // A page without the comma list: the title stays plain and the status field stays hidden.
        statusPage = "<html><body>Server is down</body></html>";
        for (int i = 0; i < 2; i++) {
            choose(0, R.string.audio_context_menu_track_info);
            services.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Haunted Radio", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
            closeTrackInfo();
        }
        // Three openings made only two requests: after the page proved bad, it was not fetched
        // again.
        assertEquals(2, statusRequests.get());
    }

    private Uri mediaRow(int n) throws IOException {
        // Row n of the external audio table; whatever the screen writes to it is captured in
        // copies[n - 1].
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, n);
        // The stream stands in for the media store's file (its real close needs --add-opens).
        shadowOf(app.getContentResolver()).registerOutputStream(uri, copies[n - 1]);
        return uri;
    }

    /**
     * One capture for each media row; mediaRow(1) and mediaRow(2) use them.
     */
    private final ByteArrayOutputStream[] copies = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};

    private byte[] asset(int row) throws IOException {
        String file = app.getResources().getStringArray(res("array", "_track_files"))[row];
        InputStream in = app.getAssets().open(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the asset byte by byte, for comparison with what the screen wrote.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsSoundsThroughThePermissionFlow() throws IOException {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        AppOpsManager ops = (AppOpsManager) app.getSystemService(app.APP_OPS_SERVICE);
        // Writing settings is refused at first, so setting a ringtone must go through the settings
        // screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Uri first = mediaRow(1);
        Uri second = mediaRow(2);

        // Ringtone: the user is asked to let the app write settings, then to let it save to storage.
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        // The positive button opens the system write-settings screen for a result.
        press(android.R.id.button1);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, as if the user had turned it on.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // After the settings result, the screen asks for storage permission, which is answered as
        // granted here.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();
        // The first media row becomes the ringtone and holds an exact copy of track 0's asset.
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(asset(0), copies[0].toByteArray());

        // Notification sound: both permissions are there now.
        choose(1, R.string.audio_context_menu_notification_sound);
        services.run();
        assertEquals(second, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset(1), copies[1].toByteArray());

        // Alarm sound, refused: storage permission denied, then no storage.
        shadowOf(app).denyPermissions(storage);
        choose(2, R.string.audio_context_menu_alarm_sound);
        request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        services.run();
        shadowOf(app).grantPermissions(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, R.string.audio_context_menu_alarm_sound);
        services.run();
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private String shared() {
        // The share is the next started activity: an ACTION_SEND intent with plain text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARow() {
        // With no track the share text names the app; after a tap it names the current track, and
        // a row's menu names that row's track.
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        tap(1);
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[1]), shared());
        choose(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles[2]), shared());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRestarts() {
        choose(1, R.string.audio_context_menu_play);
        services.run();
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        choose(1, R.string.audio_context_menu_pause);
        services.run();
        assertTrue(player().isPaused());
        choose(1, R.string.audio_context_menu_resume);
        services.run();
        assertTrue(player().isPlaying());
        // Two seconds of playback come before the restart, so the jump back below 500 ms can be
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(player().getPosition() >= 2000);
        choose(1, R.string.audio_context_menu_restart);
        services.run();
        assertTrue(player().getPosition() < 500);
        choose(1, R.string.audio_context_menu_stop);
        services.run();
        assertTrue(player().isStopped());
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletes() throws Exception {
        String boo = base + "/boo.ogg";
        String slow = base + "/slow.ogg";
        load(new AudioItem(boo, "Boo", null, AudioItem.TrackType.FILE),
                new AudioItem(slow, "Slow Boo", null, AudioItem.TrackType.FILE));
        AudioCacheService cache = services.get(AudioCacheService.class);
        choose(0, R.string.audio_context_menu_download);
        services.run();
        assertTrue(cache.isCached(boo));
        File file = new File(cache.getPath(boo));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        choose(1, R.string.audio_context_menu_download_and_play);
        services.deliver();
        // The server latch shows the slow download has begun; the loop then idles the main looper,
        // up to 100 times with 50 ms pauses, until the cache reports DOWNLOADING.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && cache.getStatus(slow) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.cache_state_downloading), cacheMark(1));
        choose(1, R.string.audio_context_menu_cancel_download);
        services.deliver();
        // The rest of the slow body is released only after the cancel, so the item must end
        // CANCELLED with no file left.
        slowRelease.countDown();
        services.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(slow));
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getPath(slow)).exists());

        choose(0, R.string.audio_context_menu_delete_download);
        services.run();
        assertFalse(cache.isCached(boo));
        assertFalse(file.exists());

        // The cache check that runs when the screen connects again drops a download whose file is
        // gone; it is seen before the cache reload that the screen also asks for.
        choose(0, R.string.audio_context_menu_download);
        services.run();
        assertTrue(cache.isCached(boo));
        assertTrue(new File(cache.getPath(boo)).delete());
        controller.pause().stop();
        services.run();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isCached(boo));
    }

    /** The row's download mark, null when it shows none. */
    private String cacheMark(int row) {
        TextView mark = (TextView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_row_cache);
        return mark.getVisibility() == View.VISIBLE ? mark.getText().toString() : null;
    }

    @Test
    public void downloadMarksTheRowDownloaded() {
        load(new AudioItem(base + "/boo.ogg", "Boo", null, AudioItem.TrackType.FILE));
        assertNull(cacheMark(0));
        choose(0, R.string.audio_context_menu_download);
        services.run();
        assertEquals(app.getString(R.string.cache_state_downloaded), cacheMark(0));
    }

    @Test
    public void aDownloadedRowStaysMarkedWhenTheScreenComesBack() {
        load(new AudioItem(base + "/boo.ogg", "Boo", null, AudioItem.TrackType.FILE));
        choose(0, R.string.audio_context_menu_download);
        services.run();
        // The cache service keeps running (the player holds it) while the screen is away.
        controller.pause().stop();
        services.run();
        controller.start().resume();
        services.run();
        assertEquals(app.getString(R.string.cache_state_downloaded), cacheMark(0));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile() {
        String boo = base + "/boo.ogg";
        load(new AudioItem(boo, "Boo", null, AudioItem.TrackType.FILE));
        choose(0, R.string.audio_context_menu_download_and_play);
        services.run();
        assertTrue(player().isPlaying());
        assertEquals("Boo", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        // Reads the service's private MediaPlayer by reflection, to check that it plays from the
        // cached file's path.
        MediaPlayer mp = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource(services.get(AudioCacheService.class).getPath(boo)),
                shadowOf(mp).getDataSource());
    }

    @Test
    public void aFailedDownloadLeavesTheRowUnmarked() {
        String missing = base + "/missing.ogg";
        load(new AudioItem(missing, "Lost", null, AudioItem.TrackType.FILE));
        choose(0, R.string.audio_context_menu_download);
        services.run();
        // A 404 leaves the item in ERROR and the row without a mark.
        assertEquals(CacheItem.CacheState.ERROR, services.get(AudioCacheService.class).getStatus(missing));
        assertNull(cacheMark(0));
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() {
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheListPosition() {
        choose(1, R.string.audio_context_menu_track_info);
        services.run();
        android.app.Dialog old = ShadowDialog.getLatestDialog();
        // Scrolls far enough that the first fully visible row is past 0, so a kept position can be
        // told apart from a reset.
        list().scrollBy(0, 10000);
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        int first = rows.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        controller.recreate();
        screen = controller.get();
        services.run();
        // Android's part, which Robolectric leaves out: the old screen's dialog goes, and the
        // recreated screen shows the saved dialog (the track info, id 2) again.
        old.dismiss();
        screen.showDialog(2);
        assertNotEquals(old, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals(app.getResources().getStringArray(res("array", "_track_descriptions"))[1],
                dialogText(R.id.description_text));
        rows = (LinearLayoutManager) list().getLayoutManager();
        // The recreated list starts at the same first fully visible row.
        assertEquals(first, rows.findFirstCompletelyVisibleItemPosition());
    }
}
