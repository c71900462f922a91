/*
 * Reads one asset's descriptor with MediaMetadataRetriever in the background, then hands the tags,
 * or null when they cannot be read, to the listener on the main thread.
 */
package com.bravemex.ghostsoundringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a sound among the app's assets. The descriptor is closed when
 * it has been read.
 */
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener listener;

    public LocalFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out this asset's bytes, since an asset descriptor can
            // cover a larger file that holds many assets.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch(RuntimeException e) {
            // The listener then gets null, so it must handle a track without tags.
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch(IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
