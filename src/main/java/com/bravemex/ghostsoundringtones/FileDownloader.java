/*
 * Requests reach onStartCommand on the main thread and are then handled one at a time by
 * onHandleIntent on the service's worker thread. A cancel is matched by source uri, either against
 * downloadingUri for the download under way, which sets the cancelled flag that the copy loop
 * polls, or else added to cancelledUris, which is checked when the queued request comes up. Each
 * outcome is built by result as a broadcast for this package only, carrying the source uri and the
 * target path.
 */
package com.bravemex.ghostsoundringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per request, in order, and broadcasts DOWNLOADING when it starts, then
 * DOWNLOADED, CANCELLED or ERROR, to this app. A CANCEL request is taken in onStartCommand, so it
 * reaches the download that is running, or one still queued, which then ends CANCELLED without
 * being fetched; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bravemex.ghostsoundringtones.FileDownloader.action.CANCEL";
    /**
     * A result's action is this prefix plus the state name, for example the prefix followed by
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.bravemex.ghostsoundringtones.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.bravemex.ghostsoundringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bravemex.ghostsoundringtones.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.bravemex.ghostsoundringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.bravemex.ghostsoundringtones.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.bravemex.ghostsoundringtones.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bravemex.ghostsoundringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.bravemex.ghostsoundringtones.extra.ERROR_MESSAGE";

    // written on the main thread, read by the download on the worker thread
    private volatile String downloadingUri;
    /**
     * Reset at the start of each request, so a cancel only ever stops the download it arrived
     * during.
     */
    private volatile boolean cancelled;
    // queued requests cancelled before they started
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a uri with no request running or queued still leaves a mark, which its
            // own queued cancel request removes again.
            if (from != null && from.equals(downloadingUri))
                cancelled = true;
            else if (from != null)
                cancelledUris.add(from);
        }
        // The cancel request is queued too, behind the request it cancels; there it drops a mark
        // that no request used, and the service still stops once its last request is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }

        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // The flag is reset before downloadingUri is set. In the other order, a cancel arriving
        // between the two steps would set the flag and then lose it.
        cancelled = false;
        downloadingUri = from;
        // A request cancelled while queued ends here without a connection or a file, and gets only
        // the CANCELLED broadcast.
        if (cancelledUris.remove(from)) {
            downloadingUri = null;
            sendBroadcast(result("CANCELLED", from, to));
            return;
        }
        sendBroadcast(result("DOWNLOADING", from, to));

        File file = new File(to);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        try {
            // Refused before any connection is made, so out stays null and the file already there
            // is kept.
            if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
                throw new IOException("File exists: " + to);

            // A uri that is not http or https gives a connection of another class, and the
            // ClassCastException is reported as ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Only 200 counts as success; for example a 206 or a 404 ends as ERROR with that code
            // in the message.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            // Parameters and case are dropped first, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg". List entries must therefore be lower case and bare, and a missing type
            // or list lets anything through.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Not an audio file: " + type);

            in = connection.getInputStream();
            // Creates or truncates the file, and out is set only here, so a non-null out means the
            // target was written to.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // The flag is checked before each read, so a cancel takes effect after the read under
            // way returns, at most one 8192-byte buffer later, leaving a partial file that is
            // deleted below.
            while (!cancelled && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (IOException | ClassCastException e) {
            // Some exceptions carry no message, so their toString is used instead, keeping the
            // ERROR extra non-null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                // A close failure is reported only when nothing failed earlier, so the first cause
                // is kept.
                if (error == null)
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (connection != null)
                connection.disconnect();
        }
        // Cleared before the result is sent, so a cancel arriving now goes to cancelledUris
        // instead of the finished download.
        downloadingUri = null;

        Intent i;
        // A cancel wins over an error, so the outcome is CANCELLED even when both happened.
        if (cancelled || error != null) {
            // an existing file refused above is left as it was
            if (out != null)
                file.delete();
            if (cancelled) {
                i = result("CANCELLED", from, to);
            } else {
                i = result("ERROR", from, to);
                i.putExtra(EXTRA_ERROR_MESSAGE, error);
            }
        } else {
            i = result("DOWNLOADED", from, to);
            // The autoplay wish of the request is passed on only with DOWNLOADED, and defaults to
            // false.
            i.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        sendBroadcast(i);
    }

    private Intent result(String name, String from, String to) {
        Intent i = new Intent(BROADCAST + name);
        // An intent's categories must all appear in a receiver's filter, so receivers must list
        // the default category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to this app's own receivers.
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        return i;
    }
}
