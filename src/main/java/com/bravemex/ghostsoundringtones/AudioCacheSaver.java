/*
 * Each request runs on the IntentService worker thread, one at a time. A missing filename or map,
 * or any write failure, yields ERROR, and the broadcast carries the filename back so a receiver
 * can match it to its request.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.DataOutputStream;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's private storage and
 * broadcasts SAVED or ERROR to this app.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.bravemex.ghostsoundringtones.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.bravemex.ghostsoundringtones.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";

        if (filename != null && filename.length() > 0 && map != null) {
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE truncates the file, so the map written replaces whatever the file
                // held before.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                map.write(out);
                // Closing here flushes the buffer; setting out to null keeps the finally block
                // from closing it again, and SAVED is set only once the close has succeeded.
                out.close();
                out = null;
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // already failed
                    }
                }
            }
        }

        Intent i = new Intent("com.bravemex.ghostsoundringtones.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        // Only the filename goes back, never the map itself.
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
