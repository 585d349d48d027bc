/*
 * Base for background lookups of track info. Subclasses supply doInBackground, and the shared
 * onPostExecute hands their result to the listener on the main thread. readTitle is a helper that
 * turns a retriever's title tag into an info.
 */
package com.om.kaltoum2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds a track's info in the background and hands it to its listener on the main thread:
 * TrackInfo.empty() when nothing was found or the search failed. A cancelled task hands on
 * nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface MetadataListener {
        void onMetadataResult(TrackInfo info);
    }

    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * The title tag of the retriever's source, or the empty info when it has none. The retriever
     * is released.
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to do with it
        }
        // An empty title is treated like a missing one.
        return title != null && title.length() > 0 ? new TrackInfo(title) : TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null result from a subclass becomes the empty info, so listeners never receive null.
        listener.onMetadataResult(info != null ? info : TrackInfo.empty());
    }
}
