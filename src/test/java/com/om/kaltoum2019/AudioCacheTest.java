/*
 * Exercises the audio cache end to end under Robolectric. A LocalWeb serves a seeded 300 KB byte
 * array as an MP3, Host supplies the app and the cache and audio services, and Screen opens the
 * main activity and picks context-menu entries on track rows. The tests cover downloading,
 * playing, cancelling, deleting, an HTML answer, the saved cache file's load and sync, the
 * service's intent actions, the foreground notification, only-if-changed saves, the old screen
 * cache and switching caches mid-download. Saved state is checked by reading the file into a fresh
 * AudioCacheMap.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the broadcast actions, service actions and extras used below.
     */
    private static final String P = "com.om.kaltoum2019.";
    private static final String AUDIO = "http://media.example.com/audio/";
    private static final String TALK = AUDIO + "evening_talk.mp3";
    private static final String CACHE = "audio_cache.dat";
    /**
     * A cache file under the screen's name, which the service is expected to merge and delete the
     * first time the screen opens.
     */
    private static final String OLD_CACHE = "Audio538218_cache.dat";
    /**
     * Big enough that held() can stop after its first 100 KB with most of the track still unsent.
     */
    private static final byte[] MP3 = new byte[300 * 1024];
    private LocalWeb web;
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes every run, so byte-for-byte comparisons repeat
        // exactly.
        new Random(7).nextBytes(MP3);
        web = new LocalWeb();
        // Default answer for the track; several tests replace it with their own handler for the
        // same path.
        web.page("/audio/evening_talk.mp3", "audio/mpeg", MP3);
        host = new Host();
        app = host.app;
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndSavesTheCache() throws Exception {
        Audio538218 screen = Screen.open(host).get();
        List<Notification> shown = new ArrayList<>();
        // Records the download notification as it stands at each PROGRESS broadcast, so its
        // progress extras can be checked once the download is over.
        onBroadcast(P + "FileDownloader.broadcast.PROGRESS",
                intent -> shown.add(notifications().getNotification(R.id.audio_download_notification)));
        Screen.trackMenu(screen, 1, "Download", host);
        File file = new File(host.cacheService.getFilePath(TALK));
        // The downloaded file lands in an audio_cache folder under the app's external files
        // directory.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache").getAbsolutePath(), file.getParent());
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        assertFalse(shown.isEmpty());
        Bundle progress = shown.get(0).extras;
        // Progress max equals the payload, 300 × 1024 = 307,200 bytes, and at least one update
        // showed progress above zero.
        assertEquals(MP3.length, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(host.cacheService.isCached(TALK));
        AudioCacheMap saved = saved(CACHE);
        assertTrue(saved.isCached(TALK));
        // The cache file the service saved must record both the cached flag and the same path as
        // the live service.
        assertEquals(file.getPath(), saved.getPath(TALK));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio538218 screen = Screen.open(host).get();
        Screen.trackMenu(screen, 1, "Download and play", host);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(TALK, host.audioService.getCurrentItem().file);
        // The current item still holds the remote URL, yet the service must not be streaming,
        // because it plays the downloaded copy.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Swaps in a handler that stalls after 100 KB, so cancel arrives while the download is
        // still running.
        web.page("/audio/evening_talk.mp3", held(sending, release));
        Audio538218 screen = Screen.open(host).get();
        try {
            Screen.choose(screen, 1, "Download");
            host.deliver();
            // The latch shows the server has sent its first 100 KB, so the download is under way
            // before cancel is chosen.
            assertTrue(sending.await(10, TimeUnit.SECONDS));
            Screen.choose(screen, 1, "Cancel download");
            host.deliver();
        } finally {
            // Released even if a step above fails, so the server thread doesn't wait out its full
            // 10 seconds.
            release.countDown();
        }
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, host.cacheService.getItem(TALK).state);
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(host.cacheService.getFilePath(TALK)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Audio538218 screen = Screen.open(host).get();
        Screen.trackMenu(screen, 1, "Download", host);
        File file = new File(host.cacheService.getFilePath(TALK));
        assertTrue(file.exists());
        Screen.trackMenu(screen, 1, "Delete downloaded file", host);
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(TALK));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() {
        // The body doesn't matter; the test expects the text/html Content-Type alone to fail the
        // download with the message checked below.
        web.page("/audio/evening_talk.mp3", "text/html", "<html>sign in</html>".getBytes());
        Audio538218 screen = Screen.open(host).get();
        List<String> errors = new ArrayList<>();
        onBroadcast(P + "AudioCache.broadcast.ERROR", intent -> errors.add(intent.getStringExtra(P + "extra.FILE")));
        Screen.trackMenu(screen, 1, "Download", host);
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(TALK).state);
        assertEquals(Collections.singletonList("The server sent text/html instead of audio."), errors);
    }

    @Test
    public void aNewServiceLoadsTheSavedCacheAndTheSyncDropsAMissingFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio538218> controller = Screen.open(host);
        Screen.trackMenu(controller.get(), 1, "Download", host);
        String path = host.cacheService.getFilePath(TALK);
        controller.pause().stop();
        // The first service is destroyed and the shared map stored for CACHE is set to null before
        // a new service switches to CACHE, which then reports the earlier download.
        host.cacheService.onDestroy();
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache(CACHE, true);
        host.idle();
        assertTrue(next.isCached(TALK));
        assertEquals(path, next.getFilePath(TALK));

        // Makes the activity bind to the new service instead of host's, so the sync on resume acts
        // on next.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), next.onBind(null));
        controller.restart().resume();
        host.idle();
        assertTrue(next.isCached(TALK));
        // Deleting the file by hand leaves an entry whose file is gone, which the next resume's
        // sync is expected to drop.
        assertTrue(new File(path).delete());
        // A full pause, stop, restart and resume cycle runs the sync again.
        controller.pause().stop().restart().resume();
        host.idle();
        assertFalse(next.isCached(TALK));
    }

    @Test
    public void serviceIntentsStartSaveLoadDownloadAndDelete() throws Exception {
        AudioCacheService service = host.cacheService;
        service.switchCache(CACHE, true);
        host.idle();
        start("START", null);
        start("DOWNLOAD", TALK);
        File file = new File(service.getFilePath(TALK));
        assertTrue(file.exists());
        assertTrue(saved(CACHE).isCached(TALK));

        Thread.sleep(5); // changes are stamped with the wall clock, in milliseconds
        start("DELETE", TALK);
        assertFalse(file.exists());
        assertFalse(service.isCached(TALK));
        saveCache(true);
        // After the explicit save, the file on disk no longer marks the track cached.
        assertFalse(saved(CACHE).isCached(TALK));

        String other = AUDIO + "other_talk.mp3";
        // Writes a cache file behind the service's back, so LOAD_CACHE must read the new entry
        // from disk.
        writeCache(CACHE, other, "/storage/other_talk.mp3");
        start("LOAD_CACHE", null);
        assertTrue(service.isCached(other));
    }

    @Test
    public void theForegroundNotificationStaysUntilEveryStartedDownloadEnds() throws Exception {
        String second = AUDIO + "second_talk.mp3";
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger asks = new AtomicInteger();
        // Counts requests for the first track, so the test can show that repeated and later
        // requests don't fetch it again.
        web.page("/audio/evening_talk.mp3", exchange -> {
            asks.incrementAndGet();
            LocalWeb.send(exchange, "audio/mpeg", MP3);
        });
        web.page("/audio/second_talk.mp3", held(asked, release));
        AudioCacheService service = host.cacheService;
        service.switchCache(CACHE, true);
        host.idle();
        try {
            // Two requests for the same track and one for a second track whose answer is held.
            service.requestDownload(TALK);
            service.requestDownload(TALK);
            service.requestDownload(second);
            host.deliver();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // Runs the main looper so the finished first download is recorded while the second
            // still waits on the latch.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isCached(TALK));
            // While the second download is held, the notification stays, foreground isn't stopped,
            // and no further service start is pending.
            assertNotNull(notifications().getNotification(R.id.audio_download_notification));
            assertFalse(shadowOf(service).isForegroundStopped());
            assertNull(shadowOf(app).peekNextStartedService());
        } finally {
            release.countDown();
        }
        host.idle();
        assertTrue(service.isCached(second));
        // The duplicate request made no second fetch: one request in total.
        assertEquals(1, asks.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(saved(CACHE).isCached(second));

        // Requesting an already cached track fetches nothing and brings no notification back.
        service.requestDownload(TALK);
        host.idle();
        assertEquals(1, asks.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void onlyIfChangedSavesNothingWithoutAChange() throws Exception {
        host.cacheService.switchCache(CACHE, true);
        host.idle();
        File file = app.getFileStreamPath(CACHE);
        // Nothing has changed since the switch, so an only-if-changed save writes no file.
        saveCache(true);
        assertFalse(file.exists());
        // A status change marks the map changed, so the next save writes the file; the delete
        // proves it was there.
        host.cacheService.setStatus(TALK, CacheItem.Status.QUEUED);
        saveCache(true);
        assertTrue(file.delete());
        // The change is already saved, so another only-if-changed save writes nothing, while an
        // unconditional save writes anyway.
        saveCache(true);
        assertFalse(file.exists());
        saveCache(false);
        assertTrue(file.exists());

        // a change made while a save runs is saved again
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        // The save is delivered but not awaited, and the sleep gives the change below a later
        // wall-clock stamp than the running save.
        host.deliver();
        Thread.sleep(5);
        host.cacheService.setStatus(TALK, CacheItem.Status.DOWNLOADING);
        host.idle();
        assertTrue(file.delete());
        saveCache(true);
        // The change made during the earlier save was not lost: this only-if-changed save wrote
        // it.
        assertEquals(CacheItem.Status.DOWNLOADING, saved(CACHE).getItem(TALK).state);
    }

    @Test
    public void theOldScreenCacheIsMergedDeletedAndNotLoadedAgain() throws Exception {
        String old = AUDIO + "old_talk.mp3";
        writeCache(OLD_CACHE, old, "/storage/old_talk.mp3");
        ActivityController<Audio538218> controller = Screen.open(host);
        assertTrue(host.cacheService.isCached(old));
        assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
        // Besides the merge and delete, the old file is recorded as not found.
        assertTrue(AudioCacheService.wasNotFound(app, OLD_CACHE));

        String later = AUDIO + "later_talk.mp3";
        // A new old-format file written after the first merge must not be loaded on the next open,
        // and it stays on disk.
        writeCache(OLD_CACHE, later, "/storage/later_talk.mp3");
        controller.pause().stop();
        Screen.open(host);
        assertFalse(host.cacheService.hasEntry(later));
        assertTrue(app.getFileStreamPath(OLD_CACHE).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = host.cacheService;
        service.switchCache(CACHE, true);
        host.idle();
        service.requestDownload(TALK);
        // Switches to another cache file while the download requested for CACHE is still pending;
        // the finished download must still be recorded in CACHE's file.
        service.switchCache("other.dat", false);
        host.idle();
        AudioCacheMap saved = saved(CACHE);
        assertTrue(saved.isCached(TALK));
        assertTrue(new File(saved.getPath(TALK)).exists());
        assertFalse(service.hasEntry(TALK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void start(String action, String uri) {
        // FROM_URI carries the track URL, and is null for actions without a track.
        start(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri));
    }

    private void start(Intent intent) {
        app.startService(intent.setClass(app, AudioCacheService.class));
        host.idle();
    }

    private void saveCache(boolean onlyIfChanged) {
        start(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    private AudioCacheMap saved(String name) throws IOException {
        // A fresh map read straight from the app's files, apart from the service's in-memory
        // state.
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(app, name);
        return map;
    }

    /**
     * Builds a one-entry map, cached and DOWNLOADED at the given path, and writes it under the
     * given file name.
     */
    private void writeCache(String name, String uri, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setCached(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.write(app, name);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void onBroadcast(String action, Consumer<Intent> receiver) {
        IntentFilter filter = new IntentFilter(action);
        // The category is needed because a filter matches only if it lists every category the
        // intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /**
     * Sends the first 100 KB of MP3, then the rest once released.
     */
    private static HttpHandler held(CountDownLatch sending, CountDownLatch release) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so the client sees a normal response that
            // simply pauses.
            exchange.sendResponseHeaders(200, MP3.length);
            OutputStream out = exchange.getResponseBody();
            out.write(MP3, 0, 100 * 1024);
            out.flush();
            sending.countDown();
            try {
                // Waits at most 10 seconds, so a test that never releases still ends.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then sends the rest anyway.
                Thread.currentThread().interrupt();
            }
            out.write(MP3, 100 * 1024, MP3.length - 100 * 1024);
            out.close();
        };
    }
}
