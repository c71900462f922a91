package com.bravemex.ghostsoundringtones;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page /7.html that a SHOUTCAST server keeps beside its stream. Its body is one
 * line: current listeners, stream status, peak, max and unique listeners, bitrate, song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    /** Told the stream's status, after onError when the page gave none. */
    public interface ResultListener {
        void onTrackInfo(TrackInfo info);

        /** code -1: the page could not be read; -3: the page is no status line. */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String page;
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection c = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is no browser.
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try {
                Reader in = new InputStreamReader(c.getInputStream(), "UTF-8");
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[1024];
                int n;
                // The page is short; a longer reply is not read to its end.
                while(sb.length() < 8192 && (n = in.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
                page = sb.toString();
            } finally {
                c.disconnect();
            }
        } catch(IOException e) {
            error = -1;
            return TrackInfo.empty();
        }
        TrackInfo info = parse(page);
        if(info == null) {
            error = -3;
            return TrackInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if(error != 0) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info);
    }

    /** Null when the body is no status line. Example body: 3,1,12,100,2,128,Artist - Song */
    private static TrackInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if(start >= 0 && end > start) {
            page = page.substring(start + 6, end);
        }
        String[] fields = page.trim().split(",", 7);
        if(fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch(NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
