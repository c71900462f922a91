/*
 * Checks SetRingtoneService by calling its onHandleIntent directly on an intent that carries an
 * audio item, a folder and a ringtone type, then reading the last broadcast the app sent. A local
 * HTTP server supplies the sound for the success case. The shadow content resolver captures what
 * the service writes to each new media store row. The success test runs the three ringtone types
 * in order, so each run adds one row and the expected row id rises with the loop index.
 */
package com.bravemex.ghostsoundringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra names and broadcast actions are this prefix plus a suffix, so it must match the names
     * the service uses.
     */
    private static final String PREFIX = "com.bravemex.ghostsoundringtones.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls onHandleIntent on the test thread, so the service's work is finished when it returns,
     * and no worker thread is involved.
     */
    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Earlier runs in the same test also broadcast, so only the latest entry belongs to this
        // call.
        Intent broadcast = sent.get(sent.size() - 1);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast;
    }

    @Test
    public void eachTypeGetsTheSoundCopiedRegisteredAndSet() throws IOException {
        final byte[] sound = {'O', 'g', 'g', 'S', 1, 2, 3};
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the item's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/boo.ogg", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The length is sent up front, so the response declares exactly the seven bytes of
                // the sound.
                ex.sendResponseHeaders(200, sound.length);
                ex.getResponseBody().write(sound);
                ex.close();
            }
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/boo.ogg",
                    "Boo", "", AudioItem.TrackType.FILE);
            // The two arrays are parallel: index i pairs a ringtone type with the directory its
            // file must be placed under, and with the IS_ flag column (3, 4 or 5) that must be 1.
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
            for(int i = 0; i < types.length; i++) {
                // The media store's rows are numbered from 1. The streams stand in for its files, whose
                // real close needs --add-opens java.base/java.io under Robolectric on JDK 17.
                Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                // This is registered before the run so that copy holds whatever the service writes
                // to the new row, which is then compared byte for byte with the served sound.
                shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);
                shadowOf(app.getContentResolver()).registerInputStream(expected, new ByteArrayInputStream(sound));
                assertEquals(PREFIX + "RINGTONE_SET", run(item, "", types[i]).getAction());
                assertArrayEquals(sound, copy.toByteArray());
                assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
                Cursor row = app.getContentResolver().query(expected, new String[]{MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
                assertTrue(row.moveToFirst());
                assertEquals("Boo", row.getString(0));
                assertTrue(row.getString(1).startsWith(dirs[i]));
                assertEquals("boo.ogg", row.getString(2));
                // For example, at i = 1, the notification run, only column 4 is expected to be 1,
                // and columns 3 and 5 are expected to be 0.
                assertEquals(i == 0 ? 1 : 0, row.getInt(3));
                assertEquals(i == 1 ? 1 : 0, row.getInt(4));
                assertEquals(i == 2 ? 1 : 0, row.getInt(5));
                row.close();
            }
        } finally {
            // The server is stopped at once, whether or not the loop's assertions passed.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        AudioItem item = new AudioItem("nothing.ogg", "None", "", AudioItem.TrackType.ASSET);
        // The test expects the asset named by this folder and file to be missing, so the service
        // must report ERROR.
        assertEquals(PREFIX + "ERROR", run(item, "sounds", RingtoneManager.TYPE_ALARM).getAction());
        // Null shows that the failed run set no default alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
