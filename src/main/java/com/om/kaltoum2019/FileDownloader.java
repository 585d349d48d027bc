/*
 * Runs file downloads as an IntentService: requests queue up and a worker thread handles them one
 * by one, streaming each HTTP body to its target file. Every stage goes out as a local broadcast
 * named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Cancelling
 * has two steps. onStartCommand marks the URI at once on the main thread, so a running download
 * and every request already queued see the mark. The cancel intent itself reaches the queue last
 * and clears the mark. The request's extras can add an Accept header and a list of refused MIME
 * types.
 */
package com.om.kaltoum2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast carries the
 * request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come
 * back to the sender. A CANCEL request for a URI stops its download, running or waiting.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.om.kaltoum2019.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.om.kaltoum2019.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.om.kaltoum2019.extra.FROM_URI";
    /**
     * A PROGRESS broadcast is sent after each this many bytes.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Written on the main thread by onStartCommand, read by the download on the worker thread.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the cancel is sent, so the mark lands while an
        // earlier download is still in its read loop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The super call queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has been handled, so the mark is done.
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        // A request queued before its cancel is dropped here, before any connection opens.
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra("com.om.kaltoum2019.extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.om.kaltoum2019.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, so it takes the same ERROR
            // broadcast and file cleanup as a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.om.kaltoum2019.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops parameters and case before the lookup: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The refused list must hold lowercase names to match.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    // Returns before the file is opened, so nothing is written.
                    broadcast("ERROR", intent.putExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE", getString(R.string.download_refused, type)));
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per read, so a cancel stops the download within one 16 KiB
                    // buffer and removes the partial file.
                    if (cancelledUris.contains(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 16 KiB reads, done reaches 65536 on the fourth read and is
                    // reported; the next report waits until done reaches 131072.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        // A copy carries the byte counts, so they don't stay on the request intent
                        // that the later DOWNLOADED broadcast reuses.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.om.kaltoum2019.extra.PROGRESS_BYTES", done)
                                .putExtra("com.om.kaltoum2019.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Removes whatever part of the file was written before the failure.
            file.delete();
            // String.valueOf turns a null message into text, so the extra is always set.
            broadcast("ERROR", intent.putExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent request) {
        // Copying all the request's extras is how the sender's own extras come back with each
        // result.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
