/*
 * Robolectric tests of playback through the Audio538218 screen and AudioService. Each test gets a
 * fresh LocalWeb and Host, opens the screen through Screen, acts on views or menus, then lets
 * host.idle or advance run the resulting service intents and timers before checking both the
 * service and the views. Every track is 60 s long, from Host's media provider, so times and labels
 * fall in that range. The last tests drive Playlist and the service's play intent directly,
 * without the screen.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * File of track index 1, "Evening talk", used to key a media failure and a saved cache
     * position.
     */
    private static final String TALK = "http://media.example.com/audio/evening_talk.mp3";
    /**
     * Sentinel outside every index, including -1, so "did not move" can be told apart from moving
     * to an index.
     */
    private static final int NO_MOVE = -9;
    /**
     * File of track index 2, "Live radio", singled out by the failing media provider.
     */
    private static final String RADIO = "http://radio.example.com:8000/;stream.mp3";
    private LocalWeb web;
    private Host host;
    private ActivityController<Audio538218> controller;
    private Audio538218 screen;

    @Before
    public void setUp() throws Exception {
        // Created before Host, so the proxy properties are in place before any service runs.
        web = new LocalWeb();
        host = new Host();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        web.close();
    }

    private void open() {
        controller = Screen.open(host);
        screen = controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void advance(long millis) {
        // Moves the main looper's clock so timed UI updates fire, then lets their service side
        // effects settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(String title) {
        assertTrue(host.audioService.isPlaying());
        assertEquals(title, host.audioService.getCurrentItem().title);
        assertEquals(title, Screen.text(screen, R.id.track_title));
        // 60000 ms from Host's media provider shown as minutes and seconds.
        assertEquals("1:00", Screen.text(screen, R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    private void assertStopped() {
        assertTrue(host.audioService.isStopped());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertEquals("0:00", Screen.text(screen, R.id.time_current));
    }

    @Test
    public void playsFromTheButtonATapAndTheTrackMenu() {
        // Track rows 0, 1 and 2 are "Sample tone", "Evening talk" and "Live radio"; play with
        // nothing chosen starts row 0.
        open();
        click(R.id.play);
        assertPlaying("Sample tone");
        Screen.tapTrack(screen, 1, host);
        assertPlaying("Evening talk");
        Screen.trackMenu(screen, 2, "Play", host);
        assertPlaying("Live radio");
    }

    @Test
    public void pausesBlinkingAndResumesTheSameTrack() {
        open();
        Screen.tapTrack(screen, 1, host);
        // Plays 10 s first so that resuming can be shown to keep the position.
        advance(10000);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        advance(500);
        assertFalse(shows(R.id.time_current));
        advance(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        assertPlaying("Evening talk");
        assertTrue(host.audioService.getCurrentPosition() >= 10000);

        Screen.trackMenu(screen, 1, "Pause", host);
        assertTrue(host.audioService.isPaused());
        Screen.trackMenu(screen, 1, "Resume", host);
        assertPlaying("Evening talk");
        assertTrue(host.audioService.getCurrentPosition() >= 10000);
    }

    @Test
    public void stopsFromTheOptionsMenuAndTheTrackMenu() {
        open();
        Screen.tapTrack(screen, 1, host);
        // 5500 ms shows as 0:05, so the label truncates to whole seconds.
        advance(5500);
        assertEquals("0:05", Screen.text(screen, R.id.time_current));
        // clickMenuItem does not run the resulting intents, hence the explicit idle.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertStopped();
        Screen.tapTrack(screen, 2, host);
        advance(5000);
        Screen.trackMenu(screen, 2, "Stop", host);
        assertStopped();
    }

    @Test
    public void previousAndNextStepTheServiceThatHoldsThisPlaylist() {
        open();
        Screen.tapTrack(screen, 1, host);
        // Next from row 1 goes to 2; two previous steps from 2 end on row 0.
        click(R.id.next);
        assertPlaying("Live radio");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Sample tone");
    }

    @Test
    public void previousAndNextMoveOnlyTheCursorWhenTheServiceHoldsAnotherList() {
        // The service is given a different list before the screen opens, so the buttons only move
        // the screen's bold cursor: the service stays stopped, keeps the other list, and that
        // list's index stays -1.
        Playlist other = list("other");
        host.audioService.setPlaylist(other);
        open();
        click(R.id.next);
        click(R.id.next);
        assertBold(1);
        click(R.id.prev);
        assertBold(0);
        assertTrue(host.audioService.isStopped());
        assertSame(other, host.audioService.getPlaylist());
        assertEquals(-1, other.getCurrentIndex());
    }

    private void assertBold(int track) {
        // Exactly the expected row of the first four is bold; a null typeface counts as not bold.
        for (int i = 0; i < 4; i++) {
            Typeface face = ((TextView) Screen.list(screen).getChildAt(i).findViewById(R.id.track_row_title)).getTypeface();
            assertEquals("row " + i, i == track, face != null && face.getStyle() == Typeface.BOLD);
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        open();
        Screen.tapTrack(screen, 1, host);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the change look like a drag; 30000 ms then shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.idle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", Screen.text(screen, R.id.time_current));
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        open();
        Screen.tapTrack(screen, 2, host);
        // With the starting repeat mode, the end of row 2 moves on to row 3 "Recitations", and the
        // end of row 3, the last, stops playback.
        advance(60000);
        assertPlaying("Recitations");
        advance(60000);
        assertStopped();

        // One tap on the repeat indicator picks a mode in which the end of row 1 replays row 1
        // from near 0.
        click(R.id.indicator_repeat);
        Screen.tapTrack(screen, 1, host);
        advance(60000);
        assertPlaying("Evening talk");
        assertTrue(host.audioService.getCurrentPosition() < 1000);

        // Repeat-all makes the end of row 3 wrap around to row 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.idle();
        Screen.tapTrack(screen, 3, host);
        advance(60000);
        assertPlaying("Sample tone");
    }

    @Test
    public void aFailingTrackShowsItsErrorAsTheTitle() {
        // Setting TALK as the data source throws, so tapping row 1 never plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TALK), new IOException("unreachable"));
        open();
        Screen.tapTrack(screen, 1, host);
        assertEquals("Unable to play Evening talk", Screen.text(screen, R.id.track_title));
        assertStopped();

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(DataSource.toDataSource(RADIO))) {
                // Returning null makes RADIO fail as soon as it is set, as the checks after
                // tapping row 2 expect.
                return null;
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // Every other source reports an error 5000 ms in, which the 6000 ms advance below
            // passes.
            info.scheduleErrorAtOffset(5000, 1, 0);
            return info;
        });
        Screen.tapTrack(screen, 2, host);
        assertEquals("Unable to play Live radio", Screen.text(screen, R.id.track_title));
        assertStopped();
        Screen.tapTrack(screen, 3, host);
        advance(6000);
        assertEquals("Unable to play Recitations", Screen.text(screen, R.id.track_title));
        assertStopped();
    }

    @Test
    public void resetPositionClearsTheSavedPositionAndRewindsThePlayingTrack() {
        open();
        // Saves 20000 ms for a track that is not playing, so the reset below only has to clear the
        // cache.
        host.cacheService.setPlaybackPosition(TALK, 20000);
        Screen.trackMenu(screen, 1, "Reset position", host);
        assertEquals(0, host.cacheService.getItem(TALK).playbackPosition);

        Screen.tapTrack(screen, 1, host);
        advance(20000);
        // The position is saved again while the track plays, so the reset must both clear the
        // cache and rewind the player below 1 s.
        host.cacheService.setPlaybackPosition(TALK, 20000);
        Screen.trackMenu(screen, 1, "Reset position", host);
        assertEquals(0, host.cacheService.getItem(TALK).playbackPosition);
        assertTrue(host.audioService.getCurrentPosition() < 1000);
    }

    private static Playlist list(String id) {
        // Three stream tracks a, b and c, with whatever repeat and shuffle modes the builder
        // leaves; the first checks below rely on those not wrapping around.
        Playlist.Builder builder = new Playlist.Builder();
        builder.id = id;
        for (String name : new String[]{"a", "b", "c"}) {
            builder.addTrack("http://localhost/" + name + ".mp3", name, "", AudioItem.Type.STREAM);
        }
        return builder.build();
    }

    private static int next(Playlist list, int from, Playlist.AdvanceReason reason) {
        // Places the cursor and tries one step; NO_MOVE means moveToNext reported false, and the
        // cursor is checked separately.
        list.setCurrentIndex(from);
        return list.moveToNext(reason) ? list.getCurrentIndex() : NO_MOVE;
    }

    private static int previous(Playlist list, int from) {
        list.setCurrentIndex(from);
        return list.moveToPrevious() ? list.getCurrentIndex() : NO_MOVE;
    }

    @Test
    public void playlistMovesByTheRepeatAndShuffleModes() {
        Playlist list = list("p");
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        // From -1 the first step goes to 0; at the end with no repeat there is no move and the
        // cursor stays 2; at 0 previous does not move either.
        assertEquals(0, next(list, -1, ended));
        assertEquals(2, next(list, 1, ended));
        assertEquals(NO_MOVE, next(list, 2, ended));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(NO_MOVE, previous(list, 0));
        assertEquals(0, list.getCurrentIndex());
        assertEquals(1, previous(list, 2));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track ends; a manual next still advances, and stops at the
        // end.
        assertEquals(1, next(list, 1, ended));
        assertEquals(2, next(list, 1, manual));
        assertEquals(NO_MOVE, next(list, 2, manual));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0 and previous from 0 gives 2.
        assertEquals(0, next(list, 2, ended));
        assertEquals(2, previous(list, 0));

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order 2, 0, 1: from -1 the first is 2, after 2 comes 0, and after 1, the last in
        // order, the repeat-all mode wraps to 2; previous from 2, first in order, wraps to 1.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(2, next(list, -1, manual));
        assertEquals(0, next(list, 2, manual));
        assertEquals(2, next(list, 1, ended));
        assertEquals(1, previous(list, 2));
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, 1 is last in the play order and 2 is first, so neither direction moves.
        assertEquals(NO_MOVE, next(list, 1, ended));
        assertEquals(NO_MOVE, previous(list, 2));

        list.items.clear();
        // An empty list never moves, whatever the cursor.
        assertEquals(NO_MOVE, next(list, -1, manual));
        assertEquals(NO_MOVE, previous(list, -1));
    }

    private void play(int index) {
        // Goes through startService, the path a device would use, so Host delivers it as a real
        // start and not as the binding intent.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.idle();
    }

    @Test
    public void playWithAnIndexOutOfRangePlaysTheCurrentOrTheFirstOfThePlayOrder() {
        Playlist list = list("p");
        host.audioService.setPlaylist(list);
        list.setCurrentIndex(1);
        // Index 7 is outside three items, so the service plays the current index 1, "b".
        play(7);
        assertEquals("b", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());

        host.audioService.setPlaylist(list = list("q"));
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        // Index -1 with no current track plays the first of the shuffle order, index 2, "c", and
        // makes it current.
        play(-1);
        assertEquals("c", host.audioService.getCurrentItem().title);
        assertEquals(2, list.getCurrentIndex());
    }
}
