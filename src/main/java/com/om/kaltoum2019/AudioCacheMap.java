/*
 * Holds per-URI download records in a concurrent map and persists them as one JSON object keyed by
 * URI, each value carrying path, downloaded flag, status name and playback position. Setters go
 * through entry, which creates a record on first use, while getters fall back to the shared empty
 * item and so never add records. read and write move the whole map to and from the app's private
 * files. mergeFrom folds in another map and may delete files through FileDeleteTask, reporting the
 * result to listener.
 */
package com.om.kaltoum2019;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: a record per URI, kept in a cache file. Setters add a record for a URI the
 * map doesn't hold yet.
 */
public class AudioCacheMap {

    public interface Listener {
        void onDeleteResult(String fromUri, String path, boolean ok);
    }

    /**
     * A shared map that stands for no cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Where downloads are written; AudioCacheService sets it when it starts.
     */
    static volatile String directory;

    /**
     * Told of the deletes this map performs itself.
     */
    Listener listener;
    /**
     * Told of every status change.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * ConcurrentHashMap lets other threads read and set records while write or mergeFrom iterates.
     * It rejects null keys, so setters must not be given a null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * The record of the URI, or the empty item when the map holds none.
     */
    CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = entry(fromUri);
        // A status equal to the current one is not reported, so listeners hear each change once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    void setCached(String fromUri, boolean cached) {
        entry(fromUri).downloaded = cached;
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).localPath;
    }

    void setPath(String fromUri, String path) {
        entry(fromUri).localPath = path;
    }

    void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    void setPlaybackPosition(String fromUri, int position) {
        entry(fromUri).playbackPosition = position;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A new path in the cache directory for a download of the URI, named after its last segment.
     */
    String createTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment has no usable name, so the name falls back to "audio".
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and the current time in milliseconds leads the name. For example, .../Song 1.mp3 becomes
        // <millis>_Song_1.mp3, so repeated downloads of one URI get distinct names.
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Takes in the other map's records. A download this map holds is kept over a record without
     * one; where both hold a download at different paths, the other's wins and this map's file is
     * deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Trace: if mine is downloaded at /x and theirs is not downloaded, theirs is skipped
            // and mine is kept. If both are downloaded, at /x and /y, then /x is deleted and
            // theirs is copied in. If mine is missing or not downloaded, theirs is copied in.
            if (mine != null && mine.downloaded) {
                if (!theirs.downloaded) {
                    continue;
                }
                if (!mine.localPath.equals(theirs.localPath)) {
                    deleteFile(entry.getKey(), mine.localPath);
                }
            }
            items.put(entry.getKey(), theirs.copy());
        }
    }

    private void deleteFile(final String fromUri, final String path) {
        // The result reaches listener later, through FileDeleteTask's callback, with the URI and
        // path so the receiver knows which file it concerns.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onFinished(boolean ok) {
                if (listener != null) {
                    listener.onDeleteResult(fromUri, path, ok);
                }
            }
        }).execute(path);
    }

    /**
     * Reads a cache file from the app's files. Records already in the map stay as they are. A
     * missing file throws FileNotFoundException.
     */
    void read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.localPath = record.getString("path");
                item.downloaded = record.getBoolean("downloaded");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException just like malformed JSON.
                item.state = CacheItem.Status.valueOf(record.getString("status"));
                item.playbackPosition = record.getInt("position");
                // Existing keys win, so a record changed in memory is not overwritten by the older
                // one on disk. Progress is not among the stored fields, so it is never restored
                // from a file.
                if (!items.containsKey(key)) {
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to a cache file in the app's files, replacing it.
     */
    void write(Context context, String filename) throws IOException {
        // The JSON is built in full before the file is opened, so a JSONException leaves the old
        // file untouched.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.localPath)
                        .put("downloaded", item.downloaded)
                        .put("status", item.state.name())
                        .put("position", item.playbackPosition));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
