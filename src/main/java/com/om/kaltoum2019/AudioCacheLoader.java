/*
 * Loads a cache file on the IntentService's worker thread and reports the outcome by a local
 * broadcast whose action ends in the result word. Reading into an already registered map keeps
 * that map's records, because read never replaces keys the map already holds. MERGE_AND_DELETE is
 * not acted on here, only echoed back, so the receiver decides what to do with the loaded map.
 */
package com.om.kaltoum2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map registered under that name, registering a new map
 * when there is none, and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
        }
        String result = "LOADED";
        try {
            map.read(this, filename);
            // The map is registered only after a successful read. On a missing or malformed file,
            // a new map stays unregistered, while an existing one keeps any records read had added
            // before it failed.
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.om.kaltoum2019.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
        reply.putExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
