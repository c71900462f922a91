/*
 * Drives StreamInfoTask against a local HTTP server whose reply each test sets through page, and
 * LocalFileInfoTask against a temp file whose tags are registered with Robolectric's metadata
 * retriever shadow. The stream helper builds a fresh task, runs it inline and idles the main
 * looper, so every listener callback has landed in calls before the assertions. Both listeners
 * append short strings to calls in order, so tests check which callbacks came and in what
 * sequence. The expected lists show a failed connection reported as error -1 and a page that is
 * not a status line as error -3, each followed by the empty TrackInfo.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String page;
    private StreamInfoTask task;
    /**
     * Shared by both listeners and by the close override in soundFile, so a descriptor close and a
     * result callback appear in one ordered list.
     */
    private final List<String> calls = new ArrayList<String>();
    private TrackInfo info;
    private TrackMetadata metadata;

    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        public void onTrackInfo(TrackInfo i) {
            info = i;
            // Identity comparison: only the very object returned by TrackInfo.empty() is logged as
            // empty; any other result counts as parsed info.
            calls.add(i == TrackInfo.empty() ? "empty" : "info");
        }

        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    };

    @Before
    public void setUp() throws IOException {
        // The task runs on the calling thread; its result still reaches the listener through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; streamUrl reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Cancels the task while its request is in flight, then serves a valid status
                // line, so the empty calls list shows a cancelled task reports nothing even when
                // the page would parse.
                if("stop".equals(page)) {
                    task.cancel(false);
                    page = "<html><body>1,1,1,1,1,64,x</body></html>";
                }
                byte[] body = page.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> stream(String url) {
        calls.clear();
        task = new StreamInfoTask(listener);
        task.execute(url);
        // Results are posted to the main looper, so without idling the listener would not have run
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private String streamUrl() {
        // The handler is bound only under /7.html, so a passing test shows the task fetches that
        // page on the stream's host and port rather than the stream URL itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void statusPageOfTheStreamsServerIsRead() {
        // Fields map in order to current, status, peak, max and unique listeners, bitrate and
        // title; the title keeps its own comma, so everything after the sixth comma belongs to it.
        page = "<html><head></head><body>12,1,40,100,9,128,Ghost - Moan, Live</body></html>";
        assertEquals("[info]", stream(streamUrl()).toString());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Ghost - Moan, Live", info.getSongTitle());
    }

    @Test
    public void unreadablePageGivesMinusOneThenEmpty() throws IOException {
        // Binds a port and closes it at once, leaving nothing listening, so the connection fails.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + s.getLocalPort() + "/stream";
        s.close();
        assertEquals("[error -1 " + url + ", empty]", stream(url).toString());
    }

    @Test
    public void pageThatIsNoStatusLineGivesMinusThreeThenEmpty() {
        page = "<html><body>Server is down</body></html>";
        assertEquals("[error -3 " + streamUrl() + ", empty]", stream(streamUrl()).toString());
        // A non-numeric value in a number field is also treated as no status line.
        page = "<html><body>1,1,x,100,9,128,Song</body></html>";
        assertEquals("[error -3 " + streamUrl() + ", empty]", stream(streamUrl()).toString());
    }

    @Test
    public void cancelledTaskCallsNothing() {
        page = "stop";
        assertEquals("[]", stream(streamUrl()).toString());
    }

    private AssetFileDescriptor soundFile() throws IOException {
        File f = File.createTempFile("sound", ".ogg");
        OutputStream out = new FileOutputStream(f);
        // 64 bytes to match the offset 0 and length 64 used for the descriptor and the DataSource
        // keys.
        out.write(new byte[64]);
        out.close();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
                // The real close needs --add-opens java.base/java.io under Robolectric on JDK 17.
                calls.add("closed");
            }
        };
    }

    private final TrackInfoListener fileListener = new TrackInfoListener() {
        public void onTrackInfo(TrackMetadata m) {
            metadata = m;
            calls.add("metadata");
        }
    };

    @Test
    public void assetTagsAreRead() throws IOException {
        AssetFileDescriptor fd = soundFile();
        // Built from the same descriptor, offset and length that soundFile gives, so the shadow
        // finds these tags when the task reads the file.
        DataSource ds = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ghost");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Moans");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new LocalFileInfoTask(fileListener).execute(fd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ghost", metadata.artist);
        assertEquals("Moans", metadata.album);
        assertEquals("1999", metadata.year);
        // The descriptor is closed before the listener gets its result.
        assertEquals("[closed, metadata]", calls.toString());
    }

    @Test
    public void unreadableAssetGivesNull() throws IOException {
        AssetFileDescriptor fd = soundFile();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), 0, 64),
                new IllegalArgumentException("not a sound"));
        // Non-null beforehand, so assertNull proves the listener was called with null rather than
        // never called.
        metadata = new TrackMetadata();
        new LocalFileInfoTask(fileListener).execute(fd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[closed, metadata]", calls.toString());
        assertNull(metadata);
    }
}
