/*
 * Extracts track text from a packaged asset off the main thread. MetadataTask runs doInBackground
 * with the asset's descriptor and hands the result to the listener given at construction.
 */
package com.om.kaltoum2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset through its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit reading to this asset's slice of the package file that
            // the descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't handle raises a RuntimeException, which becomes an empty
            // result instead of ending the task.
            return TrackInfo.empty();
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
