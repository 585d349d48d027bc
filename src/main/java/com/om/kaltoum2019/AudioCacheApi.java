/*
 * Declares the cache operations, keyed by source URI, that callers use without touching the map or
 * its file. StatusListener is how a client hears a URI's status move, as when it becomes
 * DOWNLOADED.
 */
package com.om.kaltoum2019;

import android.app.PendingIntent;

/**
 * The download cache as its clients use it: downloads, deletions and the state of each URI.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void setProgress(String fromUri, int progress);

    CacheItem getItem(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void markCached(String fromUri, boolean cached);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    boolean hasEntry(String fromUri);
}
