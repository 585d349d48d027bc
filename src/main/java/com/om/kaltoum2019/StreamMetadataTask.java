/*
 * Runs as a MetadataTask. Only the first argument is read and handed to a MediaMetadataRetriever,
 * as a URL or as a local path. The title comes back through the base class's readTitle.
 */
package com.om.kaltoum2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a file or of a URL's content.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... files) {
        String file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // http and https go through the overload that takes a headers map (empty here);
            // anything else is opened as a path.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        }
    }
}
