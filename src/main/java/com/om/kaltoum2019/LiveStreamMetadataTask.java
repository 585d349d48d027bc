/*
 * Fetches a Shoutcast statistics page on a background thread and turns it into track info. On
 * failure it records a cause and returns the empty info. On the main thread it tells the fetch
 * listener of the failure, then passes the result on.
 */
package com.om.kaltoum2019;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its Shoutcast server's 7.html, at the root of the
 * stream's host and port. A failed fetch is also reported to the fetch listener, with the stream
 * and the cause.
 */
public class LiveStreamMetadataTask extends MetadataTask<String> {

    public interface FetchListener {
        void onResolved(TrackInfo trackInfo);

        void onFailed(String stream, int errorCause);
    }

    /** the server couldn't be reached, or didn't give the page */
    static final int ERROR_UNREACHABLE = -1;
    /** the page isn't a 7.html */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Optional; when it is null, a failure reaches only the metadata listener, as the empty info.
     */
    FetchListener fetchListener;
    private String stream;
    private int errorCause;

    public LiveStreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... streams) {
        // Only the first stream is used; the field keeps it for onFailed on the main thread.
        stream = streams[0];
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(stream);
            connection = (HttpURLConnection) new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer browsers with the page and players with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCause = ERROR_UNREACHABLE;
                return TrackInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A cancelled task stops reading early; AsyncTask doesn't deliver its result anyway.
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            TrackInfo info = TrackInfo.fromShoutcast7(bytes.toString("UTF-8"));
            if (info == null) {
                errorCause = ERROR_BAD_HTML;
                return TrackInfo.empty();
            }
            return info;
        } catch (IOException | RuntimeException e) {
            // Runtime failures while parsing the stream or connecting count as unreachable too, so
            // the task always returns an info.
            errorCause = ERROR_UNREACHABLE;
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // errorCause stays 0 on success, so only failures reach onFailed, and they arrive before
        // the listener gets the empty info.
        if (errorCause != 0 && fetchListener != null) {
            fetchListener.onFailed(stream, errorCause);
        }
        super.onPostExecute(info);
    }
}
