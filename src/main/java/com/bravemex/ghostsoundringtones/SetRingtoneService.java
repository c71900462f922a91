/*
 * Copies a track's sound into the public ringtone, notification or alarm folder and makes it the
 * default sound of that type. It runs as an IntentService and reads the item, the asset folder and
 * the type from the intent's extras. setSound chooses the target folder, opens the source from the
 * app's assets or over HTTP, and creates a media store entry. Before Android 10 it writes the file
 * first and registers its path. From Android 10 on it inserts the entry first and writes through
 * it. The result is broadcast as RINGTONE_SET, or as ERROR when any exception occurs.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: the sound is copied to the
 * matching public folder, entered in the media store and set as the default of its type. Sends
 * RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra("com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.bravemex.ghostsoundringtones.SetRingtoneService.RINGTONE_SET";
        // Any exception thrown by setSound, checked or not, turns the broadcast into ERROR;
        // nothing is retried.
        try {
            setSound(item, folder, type);
        } catch(Exception e) {
            e.printStackTrace();
            action = "com.bravemex.ghostsoundringtones.SetRingtoneService.ERROR";
        }
        Intent broadcast = new Intent(action);
        // Every category an intent carries must be listed in a receiver's filter, so receivers
        // have to declare the default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification goes to the notifications folder and alarm to the alarms folder; any other
        // type value falls back to ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the name the sound has in its asset folder or web address.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // Exactly one flag is true for the three known types; any other type value sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        HttpURLConnection c = null;
        InputStream in;
        if(item.isAsset()) {
            // As the screens open it: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            // Each timeout is 15 seconds.
            c = (HttpURLConnection) new URL(item.uri).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            in = c.getInputStream();
        }
        // The finally block closes the source and the connection on every path, including a failed
        // insert.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the public folder, and the
                // app writes it through the store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                // Before Android 10 the file is written directly, and its path and final size are
                // stored once the copy has finished.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            // On Android 10 and later this creates an empty entry whose data is written below.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if(uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // copy closes the entry's output stream when it is done.
                copy(in, getContentResolver().openOutputStream(uri));
            }
        } finally {
            in.close();
            if(c != null) {
                c.disconnect();
            }
        }
        // The URI is the one the media store returned, so the default points to the store entry
        // rather than to a file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Closes only the output stream; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
