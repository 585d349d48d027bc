/*
 * Keeps a map of audio cache entries keyed by source URI for the current cache file, and hands
 * downloads, saves, loads and per-file updates to other services. Four inner receivers, registered
 * in onCreate, turn the local broadcasts of FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater into changes to the shared cacheMap, currentFilename, pendingDownloads and
 * activeDownloads, and into AudioCache broadcasts for the UI. download raises activeDownloads and
 * shows a foreground notification. The broadcasts that end a download lower the count; at zero the
 * service saves the map if it changed and drops the notification. Maps are also kept in a static
 * registry by cache filename, and the saver and loader intents carry only that name.
 */
package com.om.kaltoum2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles FileDownloader broadcasts. An event is acted on when the cache filename it carries
     * equals currentFilename, or when cacheMap already has an entry for the URI. A DOWNLOADED for
     * another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.om.kaltoum2019.extra.AUDIO_CACHE_FILENAME");
            // download puts currentFilename into the downloader intent, so this is false once
            // switchCache has moved to another file while the download ran.
            boolean isForCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.om.kaltoum2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
                // A missing or empty URI is ignored, as is a URI that belongs neither to the
                // current file nor to this map.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasEntry(fromUri))) {
                    String filePath = intent.getStringExtra("com.om.kaltoum2019.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URI goes into the pending set so that the broadcast ending this download
                    // settles activeDownloads. It is a set, so a repeated DOWNLOADING adds
                    // nothing.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }
            if ("com.om.kaltoum2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasEntry(fromUri)) {
                        String filePath = intent.getStringExtra("com.om.kaltoum2019.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A PendingIntent supplied with download() travels through the downloader
                        // and is fired here once the file is in place. A cancelled one is ignored.
                        if (intent.getBooleanExtra("com.om.kaltoum2019.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.om.kaltoum2019.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is read before the URI leaves pendingDownloads. Read after the
                        // removal, isPending would be false and the count would never drop for
                        // this download.
                        boolean forPending = isForCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            // An emptied set is replaced by null, and isPending treats null as
                            // empty.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // The clamp at zero absorbs extra end broadcasts. When the last download
                        // ends, saveCurrent writes the map if it changed, and stopForeground(true)
                        // removes the progress notification.
                        if (forPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isForCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.om.kaltoum2019.extra.TO_PATH");
                        // The updater needs all four values; if any is empty, nothing is
                        // forwarded.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            // The updater gets every extra of the original broadcast, including
                            // AUTOPLAY and AUTOPLAY_INTENT. The cache name, URI and path are then
                            // set under the extra names it reads.
                            Intent serviceIntent = new Intent("com.om.kaltoum2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress only redraws the notification; cacheMap is not touched.
            if ("com.om.kaltoum2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasEntry(fromUri))) {
                    long currentBytes = intent.getLongExtra("com.om.kaltoum2019.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.om.kaltoum2019.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.om.kaltoum2019.extra.TO_PATH");
                    // Takes the name after the last '/' or, failing that, the last '\\'.
                    // "/a/b/song.mp3" gives "song.mp3", "song.mp3" stays as it is, and a null path
                    // gives "".
                    String filenameOnly = "";
                    if (filePath != null) {
                        int lastSlash = filePath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = filePath.lastIndexOf('\\');
                        }
                        if (lastSlash < 0) {
                            filenameOnly = filePath;
                        } else {
                            filenameOnly = filePath.substring(lastSlash + 1);
                        }
                    }
                    // The builder is shared, so this changes the text and bar of the notification
                    // that download() started.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int)totalBytes, (int)currentBytes, false)
                            .build();

                    // The same id as startForeground, so this replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Same pending and count bookkeeping as DOWNLOADED, but the entry is marked CANCELLED
            // and no DOWNLOADED broadcast is sent.
            if ("com.om.kaltoum2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isForCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.om.kaltoum2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE");
                    // A downloader message goes out in the FILE extra. broadcastErrorMessage puts
                    // its message in ERROR_MESSAGE and the URI in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.om.kaltoum2019.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // The failed download is settled like a finished one, so the notification
                    // still goes away when it was the last one.
                    if (isForCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of a save. Broadcasts for any name other than savingFilename are
     * ignored. Each outcome clears savingFilename, so startSaver accepts that name again, and then
     * starts the load kept in queuedFilename, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.om.kaltoum2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on a successful save, to the time that save started,
                    // so a change made while it ran still counts as unsaved. After a cancel or an
                    // error, hasUnsavedChanges stays true and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before loading, so the queued load does not overlap the save that
                    // just ended.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.om.kaltoum2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Listeners get the generic AudioCache CANCELLED with the file name.
                    // lastSaveTime is left as it is.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.om.kaltoum2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A load started for the current file makes its loaded map current. A
     * load marked MERGE_AND_DELETE folds another cache file into the current one and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.om.kaltoum2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                // LOADED is not checked against loadingFilename. Any non-empty name is processed.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean mergeSuccess = false;
                        // A merge of the current file into itself is skipped; it would delete the
                        // current file's own storage.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The map comes from the static registry under the loaded name. If
                            // nothing is registered there, nothing merges and no LOADED is sent.
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    // The loaded map takes over this service's listeners because
                                    // it is about to become cacheMap.
                                    otherMap.listener = mapListener;
                                    otherMap.statusListener = statusListener;
                                    if (otherMap != cacheMap && cacheMap != null) {
                                        // Entries of the current map are merged into the loaded
                                        // one, which then replaces it.
                                        otherMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = otherMap;
                                    // The merged map is registered under the current name, so a
                                    // later save of currentFilename writes it.
                                    putCacheMap(currentFilename, cacheMap);
                                }

                                // The name is resolved in the app's private files directory. The
                                // delete runs in a FileDeleteTask whose result is not acted on.
                                File otherFile = getFileStreamPath(filename);
                                String otherPath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean ok) {
                                        }
                                    });

                                    deleteTask.execute(otherPath);
                                }
                                // The persisted notfound flag makes wasNotFound report this name
                                // from now on. The registry entry is dropped as well.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeSuccess = true;
                            }
                        }

                        if (mergeSuccess) {
                            // A newer lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveCurrent writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so loadFile will accept the same name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.om.kaltoum2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                // Only the load in flight is reported. A stale CANCELLED for an earlier name is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.om.kaltoum2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", false);
                // A missing merge source is just recorded, with no error broadcast. A missing file
                // for a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.om.kaltoum2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads are not reported and leave loadingFilename as
                // it is.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcome for a SET_DOWNLOADED forwarded by FileDownloaderReceiver,
     * keyed by URI in the KEY extra. A SAVED result fires any autoplay and sends DOWNLOADED. A
     * CANCELLED or ERROR result sends nothing. In each case a URI still pending is settled here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.om.kaltoum2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.om.kaltoum2019.extra.PATH");
                if (intent.getBooleanExtra("com.om.kaltoum2019.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.om.kaltoum2019.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // The URI is still pending when the downloader's own DOWNLOADED handling did not
                // settle it: the download was for another file and this map had no entry for it.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.om.kaltoum2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.om.kaltoum2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache filename, shared by every instance of the service in the
     * process. It is created on first put as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // An empty name is ignored, and a null map removes the entry for that name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, for an unknown name, and before anything has been
        // registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Turns delete results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast that names the path. It is attached to each map that becomes cacheMap.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of the current cache file. switchCache and merges replace it, and onDestroy sets it
     * to null, which is why the API methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Name of the save in flight, or "" when idle. It stays null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "". loadFile will not start a second load of the same name.
     */
    private String loadingFilename;
    /**
     * A name to load once the running save ends. loadFile and the loader clear it.
     */
    private String queuedFilename = "";
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by every status change, load and merge, and compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts; it becomes lastSaveTime only if that save succeeds.
     */
    private long saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by download() and not yet ended by a DOWNLOADED, CANCELLED or
     * ERROR result. It is clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. It is null rather than empty when none are in flight.
     */
    private Set<String> pendingDownloads;

    private AudioCacheApi.StatusListener savedStatusListener;
    /**
     * Each status change of the current map marks it changed, is broadcast as STATUS_CHANGE, and
     * is passed to savedStatusListener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (savedStatusListener != null) {
                savedStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Set in onCreate. All receivers and broadcasts here go through it, so they stay within the
     * app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder around this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The static directory is shared by all maps: an audio_cache folder in the app's external
        // files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getAbsolutePath();
        // Set before download or deleteCachedFile can call ConnectivityCheck.isOnline.
        ConnectivityCheck.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel. Its id "audio_cache" matches the one
        // getNotificationBuilder uses, and the channel is low importance, hidden on the lock
        // screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY shared map is replaced by a fresh one, so status changes are not recorded into
        // the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy nulls it again
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.om.kaltoum2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.om.kaltoum2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.om.kaltoum2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.om.kaltoum2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.om.kaltoum2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.om.kaltoum2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.om.kaltoum2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.om.kaltoum2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Setting these to "" here, and not leaving them null, lets the equality checks in
                // the receivers and guards compare against an idle value.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.om.kaltoum2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.om.kaltoum2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.om.kaltoum2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.om.kaltoum2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.om.kaltoum2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.om.kaltoum2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.om.kaltoum2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no outcome arrives during teardown. savingFilename
        // is reset before saveCurrent, so the guard in startSaver does not block this final save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            // Listeners are detached so the map, which the registry may still hold, no longer
            // calls into this service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.om.kaltoum2019.AudioCache.action.START")) {
        } else if (action.equals("com.om.kaltoum2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.om.kaltoum2019.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.om.kaltoum2019.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.om.kaltoum2019.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.om.kaltoum2019.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.om.kaltoum2019.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.om.kaltoum2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.om.kaltoum2019.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.om.kaltoum2019.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.om.kaltoum2019.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.om.kaltoum2019.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * With lastChangeTime 5000 and lastSaveTime 4000 this is true. Both start at 0, so a service
     * with no changes reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current file only when something changed since the last successful save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one cache file. It does nothing for an
     * empty name, a null map, or a name already being saved. The map is registered under the name
     * first, because the intent carries only the name. The outcome reaches
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts, so any change made while the save runs counts as newer
        // than it.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Persists a notfound_<filename> flag in the private "AudioCacheService" preferences. apply()
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns false for an empty name and for a name never marked.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Built once and reused. PROGRESS updates change its text and bar, so download() resets the
     * text to "" before starting the foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // Created on demand; it goes back to null once the last URI is removed.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each broadcast below goes through localBroadcastManager with CATEGORY_DEFAULT, matching the
     * filters used by receivers in this app.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.om.kaltoum2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(String fromUri, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.om.kaltoum2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra and no message.
        statusIntent.putExtra("com.om.kaltoum2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE", errorMessage);
        // The URI goes in FILE and the text in ERROR_MESSAGE.
        statusIntent.putExtra("com.om.kaltoum2019.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.om.kaltoum2019.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The parameter carries the URI from the status listener. The status travels as its enum name,
     * for example "DOWNLOADED".
     */
    final void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.om.kaltoum2019.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.om.kaltoum2019.extra.STATUS", status.name());
        statusIntent.putExtra("com.om.kaltoum2019.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.om.kaltoum2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.om.kaltoum2019.extra.FROM_URI", fromUri);
                    intent.putExtra("com.om.kaltoum2019.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline, nothing is queued and the entry's status stays as it was.
            boolean isOnline = ConnectivityCheck.isOnline();
            if (isOnline) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory if needed; the result of mkdirs is not checked.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                String tempPath = cacheMap.createTempPath(fromUri);

                // The entry points at the temp path from now on, and the same path is what the
                // downloader writes to.
                cacheMap.setPath(fromUri, tempPath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.om.kaltoum2019.extra.TO_PATH", cacheMap.getPath(fromUri));
                serviceIntent.putExtra("com.om.kaltoum2019.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.om.kaltoum2019.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell, through isForCurrent, whether this download still
                // belongs to the file that is current when its broadcasts arrive.
                serviceIntent.putExtra("com.om.kaltoum2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.om.kaltoum2019.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.om.kaltoum2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped. The downloader is always sent false.
                overwrite = false;
                serviceIntent.putExtra("com.om.kaltoum2019.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.om.kaltoum2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count is raised and the notification shown only for a download that starts, so
                // a path that starts none leaves no count behind to keep the notification up.
                ++activeDownloads;
                // Uses the same notification id that PROGRESS later updates.
                startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
                startService(serviceIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityCheck.isOnline() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File localFile = new File(path);
                if (localFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean ok) {
                            if (ok) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                    return true;
                }
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    final void loadFile(String filename) {
        // Skips an empty name or a name whose load is already running. The result comes back
        // through AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.om.kaltoum2019.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Saves the current map under any name and registers it in the registry under that name.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * For a name already in the registry, that map becomes current, takes the listeners and, when
     * merge is set, absorbs the current entries. For an unknown name, a fresh empty map is
     * registered and a load is started; its LOADED result calls switchCache again for that name.
     * currentFilename changes last.
     */
    final void switchCache(String newFilename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(newFilename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(newFilename, cacheMap);
            loadFile(newFilename);
        } else {
            newMap.listener = mapListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = newFilename;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        // The delegates below fall back to defaults when the map is null after onDestroy: an empty
        // item, false, or "".
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void markCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * A stored path made absolute under the cache directory; an absolute path stays as it is.
     */
    final String getCachedFilePath(String path) {
        // With the directory "/x/audio_cache", "a.mp3" becomes "/x/audio_cache/a.mp3" and
        // "/y/b.mp3" is returned as it is.
        return new File(path).isAbsolute() ? path : new File(cacheMap.getDirectory(), path).getPath();
    }

    /**
     * Keeps where playback of the URI stopped, for AudioService to resume from.
     */
    final void setPlaybackPosition(String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(fromUri, position);
        }
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // False while no downloads are in flight (set is null) and for a null URI.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
}
