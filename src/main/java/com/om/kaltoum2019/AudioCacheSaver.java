/*
 * Saves a registered cache map on the IntentService's worker thread and reports by a local
 * broadcast whose action ends in SAVED, CANCELLED or ERROR. FILENAME is carried on the reply so
 * listeners can match it to their request. Going to the foreground in onCreate makes the process
 * less likely to be killed mid-write while the notification shows.
 */
package com.om.kaltoum2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, and answers SAVED, CANCELLED (no
 * map is registered under the name) or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification a cache file writer shows while it runs in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // The builder is given the notification channel "audio_cache". setOnlyAlertOnce stops
        // sound or vibration when the same notification is posted again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground comes first, so the service is in the foreground before any intent is
        // handled. AudioCacheUpdater uses the same notification id, so both services post to one
        // notification.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.om.kaltoum2019.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
