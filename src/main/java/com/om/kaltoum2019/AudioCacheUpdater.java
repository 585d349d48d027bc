/*
 * Records a finished download in a cache file on the IntentService's worker thread, writes that
 * file out, and broadcasts the outcome with the request's extras copied back. When the file's map
 * is registered, the change goes into that map, so its users see it too. Otherwise a private map
 * is filled from the file first, so the file's other records survive the write.
 */
package com.om.kaltoum2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that isn't the current one: KEY is marked downloaded at
 * PATH in the cache file AUDIO_CACHE_FILENAME (its registered map when there is one). It answers
 * SAVED, CANCELLED (nothing lies at PATH) or ERROR with the request's extras. It is started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.om.kaltoum2019.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.om.kaltoum2019.extra.KEY");
        String path = intent.getStringExtra("com.om.kaltoum2019.extra.PATH");
        String result = "SAVED";
        // PATH is required, because a null extra makes new File throw NullPointerException.
        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // Reading before setting means the write below keeps the file's other
                        // records, instead of replacing them with this one alone.
                        map.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // the cache file starts with this download
                    }
                }
                map.setPath(key, path);
                map.setCached(key, true);
                // A fresh map has no statusListener, so only a registered map's listener hears
                // this change.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.om.kaltoum2019.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including KEY and PATH, onto the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
