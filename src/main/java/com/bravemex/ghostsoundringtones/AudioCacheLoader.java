package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.DataInputStream;

/**
 * Reads the AudioCacheMap from the named file in the app's private storage and broadcasts it
 * with LOADED, or ERROR, to this app. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.bravemex.ghostsoundringtones.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.bravemex.ghostsoundringtones.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                    map = AudioCacheMap.read(in);
                } catch (IOException | IllegalArgumentException e) {
                    // reported as ERROR
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // the map is read already
                        }
                    }
                }
            }
        }

        Intent i = new Intent("com.bravemex.ghostsoundringtones.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_FILENAME, filename);
        if (map != null)
            i.putExtra(EXTRA_AUDIO_CACHE, map);
        sendBroadcast(i);
    }
}
