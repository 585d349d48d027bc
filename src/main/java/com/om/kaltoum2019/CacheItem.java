/*
 * Holds the cache's record for one URI: local file path, completion flag, status, download
 * progress and saved playback position. One shared empty instance stands for URIs the cache
 * doesn't hold, and copy() gives a separate snapshot to change without touching the stored record.
 */
package com.om.kaltoum2019;

/**
 * The cache's record of one URI: where its download lies, whether it is complete, and its state.
 */
public class CacheItem {

    public enum Status {
        /** nothing going on */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String localPath = "";
    boolean downloaded;
    Status state = Status.READY;
    int progress;
    /**
     * Where playback of the track stopped, in milliseconds.
     */
    int playbackPosition;

    /**
     * The shared item that stands for a URI the cache doesn't hold. It is never changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies each field, so changes to the copy never reach the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.localPath = localPath;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
