/*
 * Checks the main screen: what it shows when it opens, the share and go-to-track menu actions, and
 * the shuffle and repeat buttons. The buttons store their modes in the
 * "com.om.kaltoum2019.AudioActivity" preferences and change their indicators, and some state must
 * survive recreation. Every test opens a fresh screen through Screen.open and keeps the controller
 * so it can recreate it. sentText takes the next started activity off the shadow's queue, so each
 * share has to be read exactly once and in order.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private LocalWeb web;
    private Host host;
    private ActivityController<Audio538218> controller;
    private Audio538218 screen;

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        host = new Host();
        controller = Screen.open(host);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void opensWithTheSampleTracksAndAnIdleControlsBar() {
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The home-as-up flag must be clear, so the toolbar shows no back arrow.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        RecyclerView list = Screen.list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        // Rows are read through Screen.list, which forces a layout so that child 0 and child 2
        // exist.
        assertEquals("Sample tone", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("A radio station, live", ((TextView) list.getChildAt(2).findViewById(R.id.track_row_description)).getText().toString());
        assertEquals("no track", Screen.text(screen, R.id.track_title));
        assertEquals("0:00", Screen.text(screen, R.id.time_current));
        assertEquals("0:00", Screen.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The ad container must have no children when the screen opens.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void sharesWhatPlaysAndGoesToTheCurrentTrack() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any track is chosen the share text uses the screen title.
        assertEquals("Listening to Audio", sentText());

        Screen.tapTrack(screen, 0, host);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sample tone", sentText());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackMenuSharesThatTrack() {
        Screen.trackMenu(screen, 2, "Share", host);
        // For the live stream, the shared text carries the stream URL after the track title.
        assertEquals("Listening to Live radio http://radio.example.com:8000/;stream.mp3", sentText());
    }

    @Test
    public void shuffleButtonTogglesTheStoredModeAndIndicator() {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The filter in the off state is kept so both toggles can be compared against it.
        Object off = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // The overflow menu item sets SHUFFLE directly instead of toggling, so it lands on SHUFFLE
        // after the button left the mode on SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesOffOneAllWithItsIndicator() {
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The repeat mode starts off, so three clicks go one, all, off; all and off share an icon,
        // so only the stored value and the toast tell them apart.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // getCreatedFromResId tells which drawable resource the shadowed drawable was built
            // from.
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void keepsTheTitleAndTrackInfoAcrossRecreation() {
        Screen.tapTrack(screen, 0, host);
        Screen.trackMenu(screen, 0, "Track info", host);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        // recreate replaces the activity instance, so the screen field has to be fetched from the
        // controller again afterwards.
        controller.recreate();
        host.idle();
        screen = controller.get();
        assertEquals("Sample tone", Screen.text(screen, R.id.track_title));
        // These fields must carry the dialog state through the saved instance state.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Sample tone", screen.trackInfoTitle);
        // Android shows the saved track info dialog again on restore; Robolectric doesn't, so do it here.
        screen.showDialog(Audio538218.DIALOG_TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new instance, not the one shown before recreation.
        assertNotSame(shown, info);
        assertTrue(info.isShowing());
        assertEquals("Sample tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The refresh item must still be in the toolbar menu after recreation.
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    private String sentText() {
        // getNextStartedActivity consumes the intent; if nothing was started it returns null and
        // getAction fails the test.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences prefs() {
        return screen.getSharedPreferences("com.om.kaltoum2019.AudioActivity", Context.MODE_PRIVATE);
    }
}
