/*
 * Tests the Track info dialog. For the live stream, track 2, the app fetches /7.html from LocalWeb
 * and reads a comma-separated stats line; for a bundled asset it shows the embedded title tag.
 * requests counts every hit on the stats page, so the tests can prove that a failed or unusable
 * page is fetched only once. SECTIONS and SHOUTCAST are groups of views that are shown or hidden
 * together. The last test holds the response back to check that cancelling the progress dialog
 * stops the info dialog from appearing.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int[] SECTIONS = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
            R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text};
    private static final int[] SHOUTCAST = {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text};

    private LocalWeb web;
    private Host host;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        host = new Host();
    }

    @After
    public void tearDown() {
        web.close();
    }

    private void serve(int status, String body) {
        // Each request is counted before it is answered; a non-200 status is sent with -1 as the
        // length and no body.
        web.page("/7.html", exchange -> {
            requests.incrementAndGet();
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                LocalWeb.send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private Dialog trackInfo(Audio538218 screen, int track) {
        Screen.trackMenu(screen, track, "Track info", host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view tells the info dialog apart from the progress dialog that may also be the
        // latest.
        assertTrue("no track info dialog", dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertShown(Dialog dialog, boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static void assertPlainInfo(Dialog dialog, String title, String description) {
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        // The description block is the only section visible on plain info; the tag sections and
        // the stats block are hidden.
        assertShown(dialog, true, R.id.description_heading, R.id.description_line, R.id.description_text);
        assertShown(dialog, false, SECTIONS);
        assertShown(dialog, false, SHOUTCAST);
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void liveStreamShowsItsServerStatsAndSong() {
        // The seven fields are read as current listeners 12, status 1 (online), peak 40, maximum
        // 100, unique 9, bitrate 128 and song, as the assertions below show.
        serve(200, "<html><body>12,1,40,100,9,128,Some Song</body></html>");
        Audio538218 screen = Screen.open(host).get();
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live radio\n\nSome Song", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertShown(dialog, true, SHOUTCAST);
        assertEquals("A radio station, live", text(dialog, R.id.description_text));
        assertShown(dialog, false, SECTIONS);
    }

    @Test
    public void failedStreamShowsPlainInfoAndIsNotFetchedAgain() {
        serve(404, null);
        Audio538218 screen = Screen.open(host).get();
        assertPlainInfo(trackInfo(screen, 2), "Live radio", "A radio station, live");
        assertPlainInfo(trackInfo(screen, 2), "Live radio", "A radio station, live");
        // Two openings cause one request, so the failed result is remembered instead of fetched
        // again.
        assertEquals(1, requests.get());
    }

    @Test
    public void aPageThatIsNotAStatsPageIsNotFetchedAgain() {
        serve(200, "<html><body>It works!</body></html>");
        Audio538218 screen = Screen.open(host).get();
        assertPlainInfo(trackInfo(screen, 2), "Live radio", "A radio station, live");
        assertPlainInfo(trackInfo(screen, 2), "Live radio", "A radio station, live");
        // A page without the stats line is remembered as a failure in the same way.
        assertEquals(1, requests.get());
    }

    @Test
    public void assetShowsItsTitleTagAndDescription() {
        // Every asset file descriptor is mapped to the key "sample_tone.wav", so the metadata
        // added below is what the retriever returns for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sample_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("sample_tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        Audio538218 screen = Screen.open(host).get();
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Sample tone\n\nTone tag", text(dialog, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
        assertShown(dialog, false, SECTIONS);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The page is given both latches: the test waits on asked to know the request arrived, and
        // counts down answer only after cancelling.
        web.heldPage("/7.html", "text/html", "12,1,40,100,9,128,Some Song".getBytes(StandardCharsets.UTF_8), asked, answer);
        Audio538218 screen = Screen.open(host).get();
        // choose does not idle the host, so the fetch is still running and the progress dialog is
        // still up.
        Screen.choose(screen, 2, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue("the stats were never asked for", asked.await(10, TimeUnit.SECONDS));

        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The response is let through only after the cancel, so any info dialog shown now would
        // mean the result was still used.
        answer.countDown();
        host.idle();
        assertFalse(progress.isShowing());
        // Any dialog that is still showing must not be the track info dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull("track info shown after cancel", dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null);
        }
    }
}
