/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server on a free port.
 * The service is taken from its binder, as the screens take it, and is fed intents through
 * onStartCommand. The intent services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) are then taken from the application's started-service queue and run one by one
 * on the test thread. After each one the main looper is drained, so the status callbacks and
 * broadcasts it posted arrive before the assertions. The tests cover download, cache hit and
 * delete; an HTML reply; cancelling a running and a queued download; and saving and reloading the
 * cache map.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix for every action, broadcast and extra name these tests build.
     */
    private static final String P = "com.bravemex.ghostsoundringtones.";
    /**
     * setUp fills the bytes with n cast to byte, so the pattern repeats every 256 bytes and any
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[20000];

    /**
     * A handshake with the /slow.ogg handler: slowStarted opens once the first 1000 bytes are
     * flushed, so the test knows that download is partway through its body; slowResume holds the
     * rest back until the test releases it or 10 seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowResume = new CountDownLatch(1);
    /**
     * Holds the Accept header of each /tone.ogg request in order; its size is how many times that
     * file was really fetched.
     */
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int n = 0; n < SOUND.length; n++)
            SOUND[n] = (byte) n;
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default; base is
        // then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", ex -> {
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            reply(ex, "audio/ogg", SOUND);
        });
        // The HTML content type makes the download fail; htmlReplyEndsInError expects the error
        // message to contain text/html.
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.ogg", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of 0 selects chunked encoding, so the body can go out in two writes with a
            // wait between them.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SOUND, 0, 1000);
                out.flush();
                slowStarted.countDown();
                // The wait is bounded, so a test that never releases the latch still lets this
                // handler thread finish.
                slowResume.await(10, TimeUnit.SECONDS);
                out.write(SOUND);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();

        // bound as the screens bind it
        Intent bind = new Intent(app, AudioCacheService.class);
        // The onBind result is cast to LocalServiceBinder, and its serviceReference yields the
        // service object itself, so the tests call its methods without a ServiceConnection.
        LocalServiceBinder<?> binder = (LocalServiceBinder<?>) Robolectric.buildService(AudioCacheService.class, bind)
                .create().get().onBind(bind);
        service = (AudioCacheService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        // Releases a handler that may still be waiting on slowResume, so its thread ends instead
        // of sitting out the 10 seconds.
        slowResume.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body size, so the client receives a complete fixed-length
        // reply.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void start(String action, String extra, String value) {
        // Builds the intent as P + "AudioCache.action." + action with one extra, then calls
        // onStartCommand directly with flags 0 and start id 1, without going through the
        // platform's start path.
        Intent i = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        i.putExtra(P + "extra." + extra, value);
        service.onStartCommand(i, 0, 1);
    }

    private Intent nextStarted() {
        // Pops the next service intent the application started, or null once none are left.
        return shadowOf(app).getNextStartedService();
    }

    // runs the intent services the cache service started, in order, and delivers their broadcasts
    private void runStarted() {
        // Loops until the queue is empty, so a service started while an earlier one was handled
        // also runs in the same call.
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            run(i);
        }
    }

    // each service is made, handles its one request on this thread and is destroyed
    private void run(Intent i) {
        String name = i.getComponent().getClassName();
        // Chooses the service class from the component name; any intent that names neither the
        // downloader nor the saver is handled as a loader.
        if (name.equals(FileDownloader.class.getName())) {
            IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, i).create();
            // onHandleIntent is called directly, so the service's whole job finishes on this
            // thread before destroy.
            c.get().onHandleIntent(i);
            c.destroy();
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            IntentServiceController<AudioCacheSaver> c = Robolectric.buildIntentService(AudioCacheSaver.class, i).create();
            c.get().onHandleIntent(i);
            c.destroy();
        } else {
            IntentServiceController<AudioCacheLoader> c = Robolectric.buildIntentService(AudioCacheLoader.class, i).create();
            c.get().onHandleIntent(i);
            c.destroy();
        }
        // Drains the main looper after each service, so work it posted there reaches the cache
        // service before the next one runs.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent(String action) {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction())) {
                // Reports STATUS when present, otherwise FILENAME, otherwise FILE; for example, a
                // STATUS_CHANGE intent yields its status text, which is how heard is matched
                // against the broadcasts.
                String key = i.hasExtra(P + "extra.STATUS") ? "STATUS" : i.hasExtra(P + "extra.FILENAME") ? "FILENAME" : "FILE";
                found.add(i.getStringExtra(P + "extra." + key));
            }
        }
        return found;
    }

    @Test
    public void downloadIsCachedThenReusedThenDeleted() throws Exception {
        List<CacheItem.CacheState> heard = new ArrayList<>();
        // Every state change reaches this listener; comparing heard with the STATUS_CHANGE
        // broadcasts shows that both report the same sequence.
        service.setListener((from, status) -> heard.add(status));
        String uri = base + "/tone.ogg";

        start("DOWNLOAD", "FROM_URI", uri);
        runStarted();
        // The file is stored under the cache directory and keeps the last path segment of the URI.
        String path = service.getPath(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).cached);
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith("/tone.ogg"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", heard.toString());
        assertEquals(heard.toString(), sent("STATUS_CHANGE").toString());
        // a second file of the same name gets a path of its own
        assertTrue(service.generatePath(uri).endsWith("/1_tone.ogg"));

        // A second DOWNLOAD of a cached URI starts no service, sets the status to READY and sends
        // ALREADY_IN_CACHE once; accepts still holding one entry at the end confirms the file was
        // not fetched again.
        start("DOWNLOAD", "FROM_URI", uri);
        assertNull(nextStarted());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(1, sent("ALREADY_IN_CACHE").size());

        // The test relies on the delete work running on AsyncTask.SERIAL_EXECUTOR: a latch task
        // queued behind it completes only after that work, and idle then delivers what it posts to
        // the main thread.
        start("DELETE", "FROM_URI", uri);
        CountDownLatch deleted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(deleted::countDown);
        assertTrue(deleted.await(10, TimeUnit.SECONDS));
        idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete, the item reports READY and isCached is false.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertEquals(1, sent("DELETED").size());
        assertEquals(1, accepts.size());
    }

    @Test
    public void htmlReplyEndsInError() {
        String uri = base + "/page.html";
        start("DOWNLOAD", "FROM_URI", uri);
        runStarted();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // getPath still returns a path for the failed URI, but nothing was left on disk there.
        assertFalse(new File(service.getPath(uri)).exists());
        // the error names the failed file and carries the downloader's message
        assertEquals(uri, sent("ERROR").get(0));
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.ERROR").equals(i.getAction()))
                assertTrue(i.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndOneQueuedBehindIt() throws Exception {
        String slow = base + "/slow.ogg", queued = base + "/tone.ogg";
        // The downloader is built and driven by hand rather than through run; onStartCommand
        // queues each intent for its worker thread, so the slow download runs in the background
        // while the test goes on.
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class).create();
        FileDownloader downloader = c.get();
        start("DOWNLOAD", "FROM_URI", slow);
        // Waiting on slowStarted makes sure the slow file is partway through its body before the
        // second request is queued.
        downloader.onStartCommand(nextStarted(), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        start("DOWNLOAD", "FROM_URI", queued);
        // The second intent waits behind the running download, so its status stays QUEUED.
        downloader.onStartCommand(nextStarted(), 0, 2);
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(slow));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(queued));

        // Each cancelDownload starts one more downloader intent; the test hands it to the same
        // downloader instance with the next start id.
        service.cancelDownload(queued);
        downloader.onStartCommand(nextStarted(), 0, 3);
        service.cancelDownload(slow);
        downloader.onStartCommand(nextStarted(), 0, 4);
        // Releasing the server lets the slow reply continue; idling the worker looper, read from
        // the mServiceLooper field, then waits until every queued intent has been handled.
        slowResume.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        c.destroy();
        idle();
        for (String uri : new String[] {slow, queued}) {
            assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
        // An empty accepts list shows the queued file was cancelled before any request for it was
        // sent.
        assertTrue("the queued file was never fetched", accepts.isEmpty());

        // a cancelled item is not downloading any more
        service.cancelDownload(slow);
        // Cancelling an item that is already CANCELLED starts no service.
        assertNull(nextStarted());
    }

    @Test
    public void savedCacheLoadsBackAndRequestCacheSavesFirst() {
        String a = base + "/a.ogg", b = base + "/b.ogg";
        // Sets the status together with a progress of 42, which item.progress reads back after the
        // reload.
        service.setItemStatusAt(a, 42, CacheItem.CacheState.DOWNLOADED);
        service.setItemPath(a, "/x/a.ogg");
        service.setItemFlag(a, true);
        service.setItemStatus(b, CacheItem.CacheState.QUEUED);
        // AudioCacheSaver writes the current map to one.dat and broadcasts SAVED with that name.
        start("SAVE_CACHE", "FILENAME", "one.dat");
        runStarted();
        assertEquals("[one.dat]", sent("SAVED").toString());

        // a is changed after the save, so the values checked after LOAD_CACHE must come from the
        // file and not from memory.
        service.setItemStatus(a, CacheItem.CacheState.ERROR);
        service.setItemFlag(a, false);
        start("LOAD_CACHE", "FILENAME", "one.dat");
        runStarted();
        CacheItem item = service.getItem(a);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(42, item.progress);
        assertEquals("/x/a.ogg", service.getPath(a));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(b));
        // the map crosses processes as a parcel
        Parcel parcel = Parcel.obtain();
        // Writes the map carried by the LOADED broadcast into a Parcel and reads it back, so the
        // checks below cover the Parcelable round trip.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCacheLoader.broadcast.LOADED").equals(i.getAction()))
                parcel.writeParcelable(i.getParcelableExtra(P + "extra.AUDIO_CACHE"), 0);
        }
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        parcel.recycle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getStatus(a));
        assertTrue(copy.isCached(a));
        assertEquals(42, copy.getItem(a).progress);
        assertEquals("/x/a.ogg", copy.getPath(a));
        // the loaded map reports to the service too
        service.setItemStatus(b, CacheItem.CacheState.READY);
        // A status change made after the load still produces a STATUS_CHANGE broadcast, so the
        // loaded map is wired to the service.
        List<String> changes = sent("STATUS_CHANGE");
        assertEquals("READY", changes.get(changes.size() - 1));

        // another file: the loaded one is saved first, then the new one (not on disk yet) loads empty
        service.requestCache("two.dat");
        // Asking for another file first starts only the saver for the file that is loaded now; no
        // loader is queued until the save has run.
        Intent save = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("one.dat", save.getStringExtra(P + "extra.FILENAME"));
        assertNull(nextStarted());
        run(save);
        // The loader for two.dat is started only once the saver has finished.
        Intent load = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        run(load);
        assertEquals("[one.dat, two.dat]", sent("LOADED").toString());
        // two.dat is not on disk, so the map loads empty and a is gone.
        assertFalse(service.hasItem(a));
    }
}
