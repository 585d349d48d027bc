/*
 * Robolectric tests of Audio538218_PlaylistManager, the service that loads, expands, saves and
 * cancels work on the playlist file, judged by its local broadcasts, the status it records and the
 * file it writes. setUp serves a generated M3U at the recitations path and registers a receiver
 * that records every broadcast, so heard can find one by its action suffix. run starts an intent
 * and idles the host until the manager is done. The screen tests instead open Audio538218 and
 * check that a missing or stale file is expanded, while a fresh one is loaded as is.
 */
package com.om.kaltoum2019;

import static com.om.kaltoum2019.Audio538218_PlaylistManager.EXTRA_STATUS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name inside the app's files directory, also passed as EXTRA_FILENAME in every manager
     * intent.
     */
    private static final String FILE = "Audio538218_playlist.json";
    private static final String M3U = "/audio/recitations.m3u";
    private static final String HOST = "http://media.example.com";
    /**
     * One hour in milliseconds; a file aged 1 hour loads as fresh and one aged 25 hours is
     * expanded again.
     */
    private static final long HOUR = 3600000L;
    /**
     * The three direct tracks followed by the two served M3U entries, which replace the
     * playlist-type entry.
     */
    private static final List<String> EXPANDED = asList("Sample tone", "Evening talk", "Live radio", "First recitation", "Second recitation");

    private final List<Intent> heard = new ArrayList<>();
    /**
     * Counts fetches of the served M3U, so a test can show whether opening the screen expanded the
     * list.
     */
    private final AtomicInteger m3uRequests = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private LocalWeb web;
    private Host host;
    private Application app;
    private ActivityController<Audio538218> screen;

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        serve("First recitation", "Second recitation");
        host = new Host();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // Action names are the manager's prefix plus "broadcast." plus a name, the same suffix
        // that heard matches on.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(Audio538218_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An intent only matches a filter that holds all of its categories, so DEFAULT is added to
        // let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        web.close();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // UNKNOWN before any work has run.
        assertEquals(PlaylistStatus.UNKNOWN, Audio538218_PlaylistManager.readStatus(app));
        run(Audio538218_PlaylistManager.createLoadIntent(app, FILE));
        // The status extra is the enum constant's name as a string.
        assertEquals("NOT_FOUND", heard("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio538218_PlaylistManager.readStatus(app));
        assertNull(Audio538218_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandReplacesThePlaylistEntryAndSaves() throws Exception {
        Intent expand = expandIntent();
        // The audio service holds the list from before the expansion, so the assertSame below
        // shows that the service is switched to the new object.
        host.audioService.setPlaylist(Audio538218_PlaylistManager.getCurrentPlaylist());
        run(expand);
        heard("PLAYLIST_EXPANDED");
        heard("PLAYLIST_SAVED");
        Playlist playlist = Audio538218_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, host.audioService.getPlaylist());
        assertEquals(EXPANDED, titles(playlist));
        // The entry "first_recitation.mp3" is resolved against the M3U address, giving a path
        // under /audio/.
        assertEquals(HOST + "/audio/first_recitation.mp3", playlist.getItemFile(3));
        assertEquals(PlaylistStatus.SAVED, Audio538218_PlaylistManager.readStatus(app));
        // Reading the file back checks what was written to disk, not only what is in memory.
        assertEquals(EXPANDED, titles(new Playlist(savedFile(), app)));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "saved list";
        Playlist saved = builder.addTracks(array(R.array.Audio538218_track_files), array(R.array.Audio538218_track_titles),
                array(R.array.Audio538218_track_descriptions), array(R.array.Audio538218_track_types)).build();
        // Made current so that ACTION_SAVE writes it; it is cleared below so that ACTION_LOAD has
        // to rebuild it from the file.
        Audio538218_PlaylistManager.setCurrentPlaylist(saved);
        run(managerIntent(Audio538218_PlaylistManager.ACTION_SAVE));
        assertEquals(FILE, heard("PLAYLIST_SAVED").getStringExtra(Audio538218_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, Audio538218_PlaylistManager.readStatus(app));

        Audio538218_PlaylistManager.setCurrentPlaylist(null);
        run(managerIntent(Audio538218_PlaylistManager.ACTION_LOAD));
        assertEquals("saved list", heard("PLAYLIST_LOADED").getStringExtra(Audio538218_PlaylistManager.EXTRA_PLAYLIST_ID));
        // FRESH because the file was written moments earlier.
        assertEquals(PlaylistStatus.FRESH, Audio538218_PlaylistManager.readStatus(app));
        assertEquals(saved.items, Audio538218_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsAnExpandWaitingForItsFile() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The M3U answer is held until the cancel is delivered; asked shows that the fetch is in
        // flight.
        web.heldPage(M3U, "audio/x-mpegurl", "first.mp3\n".getBytes(StandardCharsets.UTF_8), asked, cancelled);
        app.startService(expandIntent());
        Playlist unexpanded = Audio538218_PlaylistManager.getCurrentPlaylist();
        // Delivers without idling, which would wait on the held fetch, so the cancel arrives while
        // the expansion is blocked.
        host.deliver();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        app.startService(managerIntent(Audio538218_PlaylistManager.ACTION_CANCEL));
        host.deliver();
        // Released only after the cancel, so the manager finishes its fetch and must then notice
        // that it was cancelled.
        cancelled.countDown();
        host.idle();
        assertEquals("CANCELLED_EXPANDING", heard("ERROR").getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio538218_PlaylistManager.readStatus(app));
        assertSame(unexpanded, Audio538218_PlaylistManager.getCurrentPlaylist());
        // A cancelled expansion leaves the current list untouched and writes no file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void screenWithoutSavedFileExpands() throws Exception {
        open();
        assertEquals(EXPANDED, rows());
        assertEquals(EXPANDED, titles(new Playlist(savedFile(), app)));
    }

    @Test
    public void screenLoadsFreshSavedFile() throws Exception {
        writeSaved(HOUR);
        open();
        assertEquals(asList("Saved talk"), rows());
        // No M3U fetch shows that the fresh file was used as it is.
        assertEquals(0, m3uRequests.get());
    }

    @Test
    public void screenExpandsStaleSavedFile() throws Exception {
        writeSaved(25 * HOUR);
        open();
        assertEquals(EXPANDED, rows());
        assertEquals(1, m3uRequests.get());
    }

    @Test
    public void refreshExpandsAgainWithProgressShown() {
        open();
        // Changes the served M3U to one entry, so a second expansion gives a different list.
        serve("Third recitation");
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item shows a progress bar until the work has run; host.idle has not been
        // called yet.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.idle();
        assertNull(refresh.getActionView());
        assertEquals(asList("Sample tone", "Evening talk", "Live radio", "Third recitation"), rows());
    }

    @Test
    public void stopSavesThePlaylist() throws Exception {
        open();
        // Removes the file written by the opening expansion, so its reappearance proves that
        // stopping the screen saves.
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        screen.pause().stop();
        host.idle();
        assertEquals(EXPANDED, titles(new Playlist(savedFile(), app)));
        assertEquals(PlaylistStatus.SAVED, Audio538218_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsPlsAndM3uEntriesAndKeepsUnfetchedOnes() {
        // PLS entries come in number order, not line order, so File1 comes first; File2 has no
        // title and is relative, so it resolves under /lists/ and its address becomes its title.
        web.page("/lists/radio.pls", "audio/x-scpls", ("[playlist]\nFile2=two.mp3\nTitle1=Radio one\nFile1=http://radio.example.com/one\n"
                + "NumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
        // M3U: the EXTINF title names the next entry, ../ climbs one level to /talks/, the blank
        // line is skipped, and the entry without EXTINF is titled by its address.
        web.page("/lists/talks.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:12,Talk one\n../talks/one.mp3\n\nhttp://cdn.example.com/two.mp3\n"
                .getBytes(StandardCharsets.UTF_8));
        // gone.m3u gets a 404, so it stays as one PLAYLIST entry with its given title, "Gone".
        Playlist playlist = new Playlist.PlaylistExpander("lists", Playlist.Source.AUTOMATIC).expand(
                new String[]{HOST + "/lists/radio.pls", HOST + "/lists/talks.m3u", HOST + "/lists/gone.m3u"},
                new String[]{"Radio", "Talks", "Gone"}, new String[]{"r", "t", "g"},
                new String[]{"PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
        List<String> files = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            files.add(item.file);
        }
        assertEquals(asList("http://radio.example.com/one", HOST + "/lists/two.mp3", HOST + "/talks/one.mp3",
                "http://cdn.example.com/two.mp3", HOST + "/lists/gone.m3u"), files);
        assertEquals(asList("Radio one", HOST + "/lists/two.mp3", "Talk one", "http://cdn.example.com/two.mp3", "Gone"), titles(playlist));
        // Entries taken from a fetched list are streams.
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(4).type);
    }

    @Test
    public void fileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        run(managerIntent(Audio538218_PlaylistManager.ACTION_LOAD));
        assertEquals("LOADING", heard("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.LOADING, Audio538218_PlaylistManager.readStatus(app));
        assertNull(Audio538218_PlaylistManager.getCurrentPlaylist());
    }

    private void serve(String... titles) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String title : titles) {
            // "First recitation" gives the lines "#EXTINF:-1,First recitation" and
            // "first_recitation.mp3", a relative name resolved against the M3U address.
            m3u.append("#EXTINF:-1,").append(title).append('\n').append(title.toLowerCase(Locale.US).replace(' ', '_')).append(".mp3\n");
        }
        byte[] body = m3u.toString().getBytes(StandardCharsets.UTF_8);
        web.page(M3U, exchange -> {
            m3uRequests.incrementAndGet();
            LocalWeb.send(exchange, "audio/x-mpegurl", body);
        });
    }

    private void run(Intent intent) {
        app.startService(intent);
        host.idle();
    }

    private Intent managerIntent(String action) {
        return new Intent(action, null, app, Audio538218_PlaylistManager.class).putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private Intent expandIntent() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "expanded list";
        // Side effect: the current playlist becomes an empty list named "expanded list", which
        // callers read back as the list before expansion.
        Audio538218_PlaylistManager.setCurrentPlaylist(builder.build());
        return managerIntent(Audio538218_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio538218_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio538218_track_files)
                .putExtra(Audio538218_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio538218_track_titles)
                .putExtra(Audio538218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio538218_track_descriptions)
                .putExtra(Audio538218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio538218_track_types)
                .putExtra(Audio538218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent heard(String name) {
        // Returns the first match, so the earliest broadcast with that name wins; the error
        // message lists every broadcast heard.
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " broadcast in " + heard);
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    private Playlist.PlaylistFile savedFile() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        return file;
    }

    private void writeSaved(long age) throws Exception {
        JSONObject item = new JSONObject().put("file", HOST + "/audio/saved.mp3").put("title", "Saved talk")
                .put("description", "").put("type", "DOWNLOADABLE");
        // The timestamp is now minus age; fresh or stale is decided by it alone, with 1 hour fresh
        // and 25 hours stale.
        JSONObject json = new JSONObject().put("id", "saved").put("name", "saved").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("timestamp", System.currentTimeMillis() - age).put("items", new JSONArray().put(item));
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void open() {
        screen = Screen.open(host);
    }

    private List<String> rows() {
        RecyclerView list = Screen.list(screen.get());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }
}
